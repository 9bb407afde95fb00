package io.dcloud.feature.uniapp.common;

/**
 * Stand-in for the uni-app runtime's module base class, which no registry serves: the host sets
 * mUniSDKInstance after it creates the module.
 */
public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
