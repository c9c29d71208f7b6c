package io.qualetor.otgcamera.standin;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in (stubs/) for the device's tie between a Surface and the SurfaceTexture it is made from
 * (the texture's buffer queue), which Robolectric's Surface shadow of the native graphics mode
 * drops: it keeps the texture of each such Surface, so that StandInMediaCodec can render into it.
 * In the legacy graphics mode Robolectric's own Surface shadow keeps it.
 */
@Implements(value = Surface.class, shadowPicker = StandInSurface.Picker.class, isInAndroidSdk = false,
        callNativeMethodsByDefault = true)
public class StandInSurface extends ShadowNativeSurface {
    private static final Map<Surface, SurfaceTexture> sTextures = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private Surface mSurface;

    @Implementation
    protected void __constructor__(SurfaceTexture texture) {
        sTextures.put(mSurface, texture);
        Shadow.invokeConstructor(Surface.class, mSurface, ClassParameter.from(SurfaceTexture.class, texture));
    }

    static SurfaceTexture textureOf(Surface surface) {
        Object shadow = Shadow.extract(surface);
        return shadow instanceof ShadowSurface ? ((ShadowSurface) shadow).getSurfaceTexture() : sTextures.get(surface);
    }

    public static class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowSurface.class, StandInSurface.class);
        }
    }
}
