/*
 * Callback contract through which a tips overlay reports its acknowledgement button.
 */
package com.dravatro.datamonitor.showtipsview;

public interface ShowTipsViewInterface {

    void gotItClicked();
}
