-- Sample rows for the app database (schema: src/main/assets/schema.sql); files under stubs/content.
-- charge 3 = paid, 2 = free for signed-in members, payed 1 = not bought: all four start in trial.
INSERT INTO book (id, name, company_identifier, identifier, company_id, cover, type, payed, charge, intro, last_page_no) VALUES
 (1, 'Sample PDF', 'bravano', 'pdf-1', 7, 'books/1/img/1.jpg', 0, 1, 3, 'Five pages, two of them free.', 0),
 (2, 'Harbour Days', 'bravano', 'epub-2', 7, 'courses/3/cover.png', 1, 1, 3, 'Four chapters, two of them free.', 0),
 (3, 'Sample Audio Course', 'bravano', 'audio-3', 7, 'courses/3/cover.png', 2, 1, 3, 'Three lessons, two of them free.', 0),
 (4, 'Sample Video Course', 'bravano', 'video-4', 7, 'courses/3/cover.png', 3, 1, 2, 'Three lessons, free for members.', 0);
INSERT INTO book_info (book_id, book_page, book_free_page, book_width, book_height, book_file_url, book_big_pdf_url, book_font_url, book_menu_visible, book_display) VALUES
 (1, 5, 2, 300, 400, 'books/1/img/', 'books/1/pdf/', '', 2, 1),
 (2, 4, 2, 0, 0, '', 'books/2/book.epub', '', 2, 0);
INSERT INTO book_menu (book_id, title, page_no) VALUES (1, 'Part One', 1), (1, 'Part Two', 3);
INSERT INTO link_setting (book_id, link_id, page_no, url) VALUES (1, 1, 1, 'courses/3/1.mp3');
INSERT INTO course (id, course_type, author, cover_url, trial, lesson_count, last_lesson) VALUES
 (3, 2, 'A. Teacher', 'courses/3/cover.png', 2, 3, 1),
 (4, 3, 'B. Teacher', '', 1, 3, 1);
INSERT INTO lesson (course_id, lesson_no, name, duration, media_url, has_subtitle, subtitle_url) VALUES
 (3, 1, 'Low tone', 3000, 'courses/3/1.mp3', 0, NULL),
 (3, 2, 'Middle tone', 3000, 'courses/3/2.mp3', 0, NULL),
 (3, 3, 'High tone', 3000, 'courses/3/3.mp3', 0, NULL),
 (4, 1, 'Test card one', 3000, 'courses/4/1.mp4', 1, 'courses/4/1.srt'),
 (4, 2, 'Test card two', 3000, 'courses/4/2.mp4', 0, NULL),
 (4, 3, 'Test card three', 3000, 'courses/4/3.mp4', 0, NULL);
INSERT INTO channel (id, set_type, name) VALUES (1, 5, 'Sample Channel');
INSERT INTO series (id, channel_id, name, company_identifier, identifier, company_id, cover) VALUES
 (10, 1, 'Sample Series', 'bravano', 'series-10', 7, 'courses/3/cover.png');
