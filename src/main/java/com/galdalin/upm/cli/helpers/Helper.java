package com.galdalin.upm.cli.helpers;

import com.galdalin.upm.cli.UpmClient;

/**
 * The parent class for all helper classes.
 */
public class Helper {
    protected UpmClient client;
    protected RemoteHelper remoteHelper;

    /**
     * Constructor
     *
     * @param client a valid client instance
     */
    Helper(UpmClient client) {
        this.client = client;
        // The remote helper is captured once, so later changes to it on the client are not seen
        // here.
        this.remoteHelper = client.getRemoteHelper();
    }
}
