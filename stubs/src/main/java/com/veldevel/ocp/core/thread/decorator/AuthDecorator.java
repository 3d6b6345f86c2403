// Stand-in for carrying the signed-in user onto another thread: with one signed-in admin there is nothing to carry.
package com.veldevel.ocp.core.thread.decorator;

public class AuthDecorator {

    public Runnable decorate(Runnable runnable) {
        return runnable;
    }
}
