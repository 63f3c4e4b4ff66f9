/*
 * Receives the exit dialog's exit choice; it takes no arguments.
 */
package com.baidu.gamesdk;

public interface OnGameExitListener {
    void onGameExit();
}
