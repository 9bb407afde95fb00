package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app runtime's callback, which no registry serves: what a module hands back
 * to the page that called it.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
