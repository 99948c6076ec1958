/*
 * Each with call gives a new loader. load stores the url that into later fetches, so load must
 * come before into. into fetches the bytes with a shared OkHttpClient on an IO thread and decodes
 * them. The bitmap is delivered on the main thread and set only if the view still exists, and any
 * failure is logged instead.
 */
package image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.tapsdk.tapad.internal.utils.TapADLogger;

import java.lang.ref.WeakReference;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads an image from its URL off the main thread and sets it on an ImageView:
 * {@code ImageLoader.with(context).load(url).into(view)}. A failed load leaves the view as it is.
 */
public class ImageLoader {

    /**
     * One client serves all loads, so they share its connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private String url;

    private ImageLoader() {
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader();
    }

    public ImageLoader load(String url) {
        this.url = url;
        return this;
    }

    public void into(ImageView view) {
        // A weak reference lets the view, and the screen holding it, be freed during a slow
        // download; a freed view simply drops the bitmap.
        final WeakReference<ImageView> viewRef = new WeakReference<>(view);
        Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> emitter) throws Exception {
                // try-with-resources closes the response and its body on every path, including the
                // thrown failure.
                try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                    // A missing body becomes zero bytes, which decodes to null and so counts as a
                    // failure below.
                    byte[] bytes = response.body() != null ? response.body().bytes() : new byte[0];
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    // A non-success status fails even when the body decodes, so an error response
                    // that happens to be an image is not shown.
                    if (!response.isSuccessful() || bitmap == null) {
                        throw new IllegalStateException("image not loaded: " + url);
                    }
                    emitter.onNext(bitmap);
                    emitter.onComplete();
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap bitmap) {
                        // This runs on the main thread because of observeOn, and views may only be
                        // changed there.
                        ImageView target = viewRef.get();
                        if (target != null) {
                            target.setImageBitmap(bitmap);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // For a failed load the message names the url; network errors carry
                        // OkHttp's own message.
                        TapADLogger.e(throwable.getMessage());
                    }
                });
    }
}
