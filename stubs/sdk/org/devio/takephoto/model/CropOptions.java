// Stand-in for the TakePhoto library's CropOptions: crop the photo with the library's own cropper to outputX x outputY.
package org.devio.takephoto.model;

/**
 * Builder setters write into one CropOptions instance that create() returns, so setter calls made
 * after create() still change it.
 */
public class CropOptions {
    private boolean withOwnCrop;
    private int outputX;
    private int outputY;

    public boolean isWithOwnCrop() {
        return withOwnCrop;
    }

    public int getOutputX() {
        return outputX;
    }

    public int getOutputY() {
        return outputY;
    }

    public static class Builder {
        private final CropOptions options = new CropOptions();

        public Builder setWithOwnCrop(boolean withOwnCrop) {
            options.withOwnCrop = withOwnCrop;
            return this;
        }

        public Builder setOutputX(int outputX) {
            options.outputX = outputX;
            return this;
        }

        public Builder setOutputY(int outputY) {
            options.outputY = outputY;
            return this;
        }

        public CropOptions create() {
            return options;
        }
    }
}
