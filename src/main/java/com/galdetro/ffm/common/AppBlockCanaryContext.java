package com.galdetro.ffm.common;

import com.github.moduth.blockcanary.BlockCanaryContext;

/**
 * BlockCanary's settings for the app: its reports carry the app version.
 */
public class AppBlockCanaryContext extends BlockCanaryContext {
    @Override
    public String getQualifier() {
        return Preferences.getVersion();
    }
}
