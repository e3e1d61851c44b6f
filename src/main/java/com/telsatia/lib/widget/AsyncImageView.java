/*
 * An ImageView that shows an image by URL. fetch first looks for the bytes in the application's
 * image cache. On a miss it submits a web request, and the result arrives through the WSRequest
 * callbacks, which draw the bitmap and store the bytes in the cache. Only one request is tracked,
 * and a new fetch cancels the previous one. enable9Patch makes later loads wrap the bitmap as a
 * nine-patch, and an optional PostLoadCallback reports each outcome.
 */
package com.telsatia.lib.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.database.ImageCache;
import com.telsatia.lib.ws.request.WSRequest;

public class AsyncImageView extends ImageView implements WSRequest.IWSRequestCallback {
    /**
     * Shown for an invalid fetch or a failed request; while it is null, the current image stays.
     */
    private Drawable mDefaultImage = null;
    /**
     * The request in flight. Responses are matched to it by identity, so replies to cancelled
     * requests are ignored.
     */
    private WSRequest imageRequest;
    private String mImageUrl;
    private YGApplication mApplication;
    private PostLoadCallback mPostLoadCallback = null;

    private boolean mIs9Patch = false;
    /**
     * Chunk handed to NinePatch; set it with enable9Patch before fetch so it applies to the next
     * load.
     */
    private byte[] mNinePatchChunk = null;

    public interface PostLoadCallback {
        public void completedLoadImage(AsyncImageView view, boolean success);
    }

    public AsyncImageView(Context context) {
        super(context);
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDefaultImage(int imageResourceId) {
        mDefaultImage = getResources().getDrawable(imageResourceId);
    }

    public void registerPostFetchCallback(PostLoadCallback callback) {
        mPostLoadCallback = callback;
    }

    public void unregisterPostFetchCallback(PostLoadCallback callback) {
        // Clears the callback whatever argument is passed.
        mPostLoadCallback = null;
    }

    public void fetch(String imageUrl, YGApplication application) {
        // An empty URL or a missing application shows the default image, and no PostLoadCallback
        // fires.
        if (imageUrl == null || imageUrl.length() <= 0 || application == null) {

            if (mDefaultImage != null) {
                setImageDrawable(mDefaultImage);
            }
            return;

        }
        // Cancelling first keeps a slower earlier response from replacing the new image.
        if (imageRequest != null) {
            imageRequest.cancel();
            imageRequest = null;
        }

        mApplication = application;
        ImageCache imageCache = application.getImageCache();

        byte[] byteImage = null;
        if (imageCache != null) {
            byteImage = imageCache.getItemForKey(imageUrl);

            if (byteImage != null && byteImage.length > 0) {
                // A cache hit is drawn at once and reported as success without any network
                // request.
                Bitmap bm = BitmapFactory.decodeByteArray(byteImage, 0, byteImage.length);
                if (mIs9Patch) {
                    setImageNinePatchDrawable(bm, mNinePatchChunk);
                } else {
                    setImageBitmap(bm);
                }

                if (mPostLoadCallback != null) {
                    mPostLoadCallback.completedLoadImage(AsyncImageView.this, true);
                }

                return;
            }
        }

        imageRequest = application.getRequestFactory().createRequestGetImage(this, imageUrl);
        if (imageRequest != null) {
            // Set only when a request was created; onImageLoaded uses it as the cache key.
            mImageUrl = imageUrl;
            imageRequest.submit();
        }
    }

    @Override
    public void receivedResponse(final WSRequest request) {
        // Only the current request updates the image; the callback below fires for every
        // response, with success=true only when the current request's image was drawn.
        boolean loaded = false;
        if (request == imageRequest) {
            loaded = onImageLoaded(request);
            if (!loaded) {
                if (mDefaultImage != null) {
                    setImageDrawable(mDefaultImage);
                }
            }

            // Clearing both fields marks that no request is in flight.
            imageRequest = null;
            mImageUrl = null;
        }

        if (mPostLoadCallback != null) {
            mPostLoadCallback.completedLoadImage(this, loaded);
        }

    }

    @Override
    public void receivedError(WSRequest request) {

        // A stale request's error leaves the image as it is, but the callback below still reports
        // false.
        if (imageRequest == request) {
            if (mDefaultImage != null) {
                setImageDrawable(mDefaultImage);
            }

            imageRequest = null;
            mImageUrl = null;
        }

        if (mPostLoadCallback != null) {
            mPostLoadCallback.completedLoadImage(this, false);
        }
    }

    /**
     * Reads imageRequest rather than the parameter; they are the same object because
     * receivedResponse calls this only when they match. It draws the bitmap first and then caches
     * the bytes under mImageUrl unless that key is already present.
     */
    private boolean onImageLoaded(WSRequest request) {
        Object result = imageRequest.getResult();
        if (result == null) {
            return false;
        }

        if (mApplication == null) {
            return false;
        }

        // The request result is expected to hold the encoded image bytes.
        byte[] bmData = (byte[]) result;
        try {
            Bitmap bm = BitmapFactory.decodeByteArray(bmData, 0, bmData.length);

            if (bm == null) {
                return false;
            }

            if (mIs9Patch) {
                setImageNinePatchDrawable(bm, mNinePatchChunk);

            } else {
                setImageBitmap(bm);
            }

            invalidate();
        } catch (OutOfMemoryError e) {
            throw e;
        }

        // add image data to the cache.

        if (mImageUrl == null) {
            return true;
        }

        ImageCache imageCache = mApplication.getImageCache();
        if (imageCache == null) {
            return true;
        }

        // Skips adding an entry for a URL that is already cached.
        if (imageCache.hasKey(mImageUrl)) {
            return true;
        }

        imageCache.addItem(bmData, mImageUrl, false);

        return true;
    }

    /**
     * Affects only images loaded after this call.
     */
    public void enable9Patch(boolean enabled, byte[] chunk) {
        mIs9Patch = enabled;
        mNinePatchChunk = chunk;
    }

    private void setImageNinePatchDrawable(Bitmap bm, byte[] chunk) {
        NinePatch imagePatch = new NinePatch(bm, chunk, null);
        NinePatchDrawable nineDrawable = new NinePatchDrawable(imagePatch);
        setImageDrawable(nineDrawable);
    }
}
