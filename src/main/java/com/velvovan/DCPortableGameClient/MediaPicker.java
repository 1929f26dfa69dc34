/*
 * Lets native code ask the user to pick an image from the device gallery and get it back as PNG
 * bytes. setActivityRef must run first, because the stored activity both launches the picker and
 * resolves the returned content. pickImage starts the pick with PICK_IMAGE_REQUEST_CODE, and the
 * hosting activity must forward its results to the static onActivityResult. That method decodes
 * the chosen image, re-encodes it as PNG and passes width, height and bytes to a native callback.
 * It reports cancellation or a failure message through the other native callbacks. All state sits
 * on one lazily created instance.
 */
package com.velvovan.DCPortableGameClient;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class MediaPicker
{
    /**
     * Held weakly so this singleton does not keep the activity alive; get() returns null once the
     * activity has been collected.
     */
    private WeakReference<Activity> mActivity = null;
    
    // Singleton instance
    public static MediaPicker instance = null;
    
    // Static methods
    public static MediaPicker getInstance() {
        if(instance == null) {
            instance = new MediaPicker();
        }
        
        return instance;
    }
    
    public static void setActivityRef(Activity _activity) {
        getInstance().mActivity = new WeakReference<Activity>(_activity);
    }
    
    public static void pickImage(){
        
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        // Needs setActivityRef to have been called; the picked image arrives later in
        // onActivityResult, not here.
        getInstance().mActivity.get().startActivityForResult(intent, PICK_IMAGE_REQUEST_CODE);
        
    }
    
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // Results with other request codes are ignored, so the activity can forward every result
        // here.
        if (requestCode == PICK_IMAGE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                getInstance().nativeOnImagePickCancelled();
            } else if (resultCode == Activity.RESULT_OK) {
                
                // Reached when an OK result carries no intent, so there is no URI to open.
                if (data == null) {
                    getInstance().nativeOnImagePickFailed("Cannot retrieve data");
                    return;
                }
                
                InputStream is = null;
                ByteArrayOutputStream buffer = null;
                
                try {
                    
                    is = getInstance().mActivity.get().getContentResolver().openInputStream(data.getData());
                    // decodeStream returns null when the content is not a decodable image, which
                    // is reported as a wrong file type.
                    Bitmap b = BitmapFactory.decodeStream(is);
                    
                    if (b == null) {
                        getInstance().nativeOnImagePickFailed("Invalid file type");
                        return;
                    }
                    
                    buffer = new ByteArrayOutputStream();
                    
                    // Compress bitmap to PNG
                    b.compress(Bitmap.CompressFormat.PNG, 100, buffer);
                    
                    // Get byte array
                    byte [] rawData = buffer.toByteArray();
                    
                    // Width and height come from the decoded bitmap, while rawData holds
                    // PNG-encoded file bytes rather than raw pixels. The quality value 100 has no
                    // effect for lossless PNG.
                    getInstance().nativeOnImagePicked(b.getWidth(), b.getHeight(), rawData);
                    
                } catch (IOException e) {
                    e.printStackTrace();
                    getInstance().nativeOnImagePickFailed("Cannot open file");
                } finally {
                    
                    try {
                        
                        // The finally block also runs after the early return for an undecodable
                        // image, so the input stream is still closed.
                        if (is != null) {
                            is.close();
                        }
                        
                        if (buffer != null) {
                            buffer.close();
                        }
                        
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    
                }
                
            } else {
                // Any result code other than OK or CANCELED ends up here.
                getInstance().nativeOnImagePickFailed("Unknown error occured");
            }
        }
        
    }
    
    /**
     * Tags the picker request so onActivityResult can tell its result apart from other activity
     * results.
     */
    public static final int PICK_IMAGE_REQUEST_CODE = 27015;
    
    // Native methods
    private native void nativeOnImagePicked(int width, int height, byte[] rawData);
    private native void nativeOnImagePickCancelled();
    private native void nativeOnImagePickFailed(String error);
    
}
