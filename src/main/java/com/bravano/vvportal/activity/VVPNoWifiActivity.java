package com.bravano.vvportal.activity;

/**
 * Base of screens that may warn about downloading without Wi-Fi; MyApplication.notShowNoWifiDialog
 * turns the warning off.
 */
public class VVPNoWifiActivity extends VVPTokenActivity {
}
