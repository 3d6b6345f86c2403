// Stand-in for carrying the signed-in user onto another thread.
package com.veldevel.ocp.core.thread.decorator;

/**
 * With one signed-in admin there is nothing to carry.
 */
public class AuthDecorator {

    public Runnable decorate(Runnable runnable) {
        return runnable;
    }
}
