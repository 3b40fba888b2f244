package com.welrolix.sdkcore.types;

/**
 * Images listener, for load complete
 */
public interface ImagesReadyListener{
    // Call back to be fired at image loading ready
    void onImageReady();
}
