/*
 * Lists a course's lessons for a player and turns taps into OnPlaylistClickListener calls.
 * withArgs stores the course, book and playing index as arguments. onCreate reads them back, and
 * refreshBookObj then derives the trial range, so the rows depend on state set before the view
 * exists. The player pushes changes through setPlayListPlaying, updateProgress and
 * notifyAdapterWhenStatusChange, each of which redraws the list; updateProgress changes the
 * course's Lesson objects in place.
 */
package com.bravano.vvportal.viewer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.fragment.VVPBaseDialogFragment;
import com.bravano.vvportal.interfaces.OnPlaylistClickListener;
import com.bravano.vvportal.viewer.course.entiry.Course;
import com.bravano.vvportal.viewer.course.entiry.Lesson;
import com.bravano.vvportal.worker.UIWorker;
import com.bravano.vvportal.worker.uiworker.BookshelfWorker;

/**
 * A course's lessons: each row shows the lesson and its download state with a download or pause
 * action; past the trial, a buy or sign-in action by UIWorker.getFreeType. Shown as a dialog when
 * shown, as a plain fragment when added to a container.
 */
public class LessonPlaylistFragment extends VVPBaseDialogFragment {
    private Course course;
    private Book book;
    private int playingIndex;
    /**
     * From UIWorker.getFreeType: 2 makes out-of-range lessons offer buying, 1 offers signing in,
     * and any other value offers nothing.
     */
    private int freeType;
    /**
     * Highest lessonNo in range; lessons above it show no state text and only the buy or sign-in
     * action.
     */
    private int validLessonNo;
    private OnPlaylistClickListener listener;
    private final PlaylistAdapter adapter = new PlaylistAdapter();

    /**
     * Shared by the subclasses' newInstance factories so they all use one argument layout; the
     * keys must match those read in onCreate.
     */
    static <T extends LessonPlaylistFragment> T withArgs(T fragment, Course course, Book book, int index) {
        Bundle args = new Bundle();
        args.putParcelable("course", course);
        args.putSerializable("book", book);
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must have been set through withArgs. The course must be read before
        // refreshBookObj, which takes its lesson counts.
        course = getArguments().getParcelable("course");
        playingIndex = getArguments().getInt("index");
        refreshBookObj((Book) getArguments().getSerializable("book"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlist, container, false);
        ListView listView = view.findViewById(R.id.lv_playlist);
        listView.setAdapter(adapter);
        // Scrolls so the playing lesson is in view when the list first appears.
        listView.setSelection(playingIndex);
        return view;
    }

    public void setOnPlaylistClickListener(OnPlaylistClickListener listener) {
        this.listener = listener;
    }

    /**
     * Recomputes the trial range and the action past it from the book read again: while there is
     * something to ask for, only the trial lessons are in range.
     */
    public void refreshBookObj(Book book) {
        this.book = book;
        freeType = UIWorker.getFreeType(book.charge, book.payed);
        // All lessons are in range only when freeType is 0 and whetherChangeProgress holds;
        // otherwise only the first courseTrial are. Example: a 10-lesson course with trial 3 and
        // freeType 2 gives validLessonNo 3, so lessons 4 to 10 show the buy action.
        validLessonNo = freeType == 0 && BookshelfWorker.whetherChangeProgress(book) ? course.courseLessonCount : course.courseTrial;
        adapter.notifyDataSetChanged();
    }

    public void setPlayListPlaying(int index) {
        playingIndex = index;
        adapter.notifyDataSetChanged();
    }

    /** isNoInit: the lesson was not yet shown as downloading. */
    public void updateProgress(int lessonNo, int progress, boolean isNoInit, int index) {
        // An index outside the list changes no lesson, though the list is still redrawn.
        if (index >= 0 && index < course.mLessons.size()) {
            Lesson lesson = course.mLessons.get(index);
            lesson.lessonDownloadProgress = progress;
            // A report with isNoInit set also marks the lesson as downloading (1); other reports
            // change only the percentage.
            if (isNoInit) {
                lesson.lessonDownloadState = 1;
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void notifyAdapterWhenStatusChange(int index) {
        adapter.notifyDataSetChanged();
    }

    /** The row's action: download or pause by download state; past the trial, buy or sign in. */
    private int actionOf(Lesson lesson) {
        // Checked before the download state, so a lesson out of range never offers download or
        // pause.
        if (lesson.lessonNo > validLessonNo) {
            return freeType == 2 ? R.string.buy : freeType == 1 ? R.string.sign_in : 0;
        }
        int state = lesson.lessonDownloadState;
        // States 1 (downloading) and 4 (waiting) can be paused, 3 (done) has no action, and 0, 2
        // and 5 offer download; a result of 0 means the action is hidden.
        return state == 1 || state == 4 ? R.string.pause : state == 3 ? 0 : R.string.download;
    }

    class PlaylistAdapter extends BaseAdapter implements View.OnClickListener {

        @Override
        public int getCount() {
            return course == null ? 0 : course.mLessons.size();
        }

        @Override
        public Lesson getItem(int position) {
            return course.mLessons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lesson_playlist, parent, false);
            Lesson lesson = getItem(position);
            TextView tvName = row.findViewById(R.id.tv_lesson_name);
            TextView tvState = row.findViewById(R.id.tv_lesson_state);
            TextView tvAction = row.findViewById(R.id.tv_lesson_action);
            tvName.setText(lesson.lessonNo + ". " + lesson.lessonName);
            // The playing row is matched by list position, not by lessonNo.
            tvName.setTextColor(getResources().getColor(position == playingIndex ? R.color.lesson_playing : R.color.lesson_normal));

            // Out-of-range rows show no state text.
            if (lesson.lessonNo > validLessonNo) {
                tvState.setText("");
            } else if (lesson.lessonDownloadState == 1) {
                tvState.setText(lesson.lessonDownloadProgress + "%");
            } else {
                // The download state is used directly as an index into lesson_download_states, so
                // that array needs an entry for every state that reaches this branch.
                tvState.setText(getResources().getStringArray(R.array.lesson_download_states)[lesson.lessonDownloadState]);
            }
            int action = actionOf(lesson);
            // INVISIBLE rather than GONE keeps the row's layout the same whether or not it has an
            // action.
            tvAction.setVisibility(action == 0 ? View.INVISIBLE : View.VISIBLE);
            if (action != 0) {
                // action is a string resource id, so setText(int) loads its text.
                tvAction.setText(action);
            }
            // Both views carry the lesson as their tag so onClick can find it; the tag is set
            // again on each bind because rows are reused through convertView.
            tvAction.setTag(lesson);
            tvAction.setOnClickListener(this);
            row.setTag(lesson);
            row.setOnClickListener(this);
            return row;
        }

        @Override
        public void onClick(View v) {
            // Without a listener, taps do nothing.
            if (listener == null) {
                return;
            }
            Lesson lesson = (Lesson) v.getTag();
            // A tap on the row plays a lesson in range; past it, the row does what its action does.
            int action = v.getId() == R.id.tv_lesson_action || lesson.lessonNo > validLessonNo ? actionOf(lesson) : R.string.play;
            // Example: with validLessonNo 3 and freeType 1, tapping lesson 5's row gives sign_in
            // and calls onPlaylistLoginClick; tapping lesson 2's action while it downloads gives
            // pause. An action of 0 matches no branch.
            if (action == R.string.play) {
                listener.onPlaylistPlayClick(lesson);
            } else if (action == R.string.buy) {
                listener.onPlaylistPayClick();
            } else if (action == R.string.sign_in) {
                listener.onPlaylistLoginClick();
            } else if (action == R.string.download) {
                listener.onPlaylistDownloadClick(lesson);
            } else if (action == R.string.pause) {
                listener.onPlaylistPauseClick(lesson);
            }
        }
    }
}
