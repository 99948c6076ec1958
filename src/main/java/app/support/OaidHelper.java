/*
 * Reads the oaid value through a library that is located only by reflection, and caches it in a
 * static field. getOaid runs initOaid once, which covers class lookup in loadOaidClasses and
 * optional certificate setup. If no value is cached, getOaid then starts getOaidReflect and waits
 * up to five seconds on a one-shot latch. getOaidReflect calls the library's InitSdk with a
 * dynamic proxy whose OaidListenerHandler stores the value and counts the latch down. A rejected
 * or failed attempt recurses with a smaller retry count. All state is static and shared across
 * calls.
 */
package app.support;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.utils.TapADLogger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class OaidHelper {
    /**
     * Cached result, where empty means not read yet; once it is set, getOaid returns it without
     * waiting. It is volatile so the waiting caller sees what the listener writes.
     */
    private static volatile String oaid = "";
    /**
     * Reflected types set by loadOaidClasses; a type stays null if its lookup failed.
     * jLibraryClass is set only by the two fallback name sets, and when present its InitEntry runs
     * before every InitSdk call.
     */
    private static Class supplierClass;
    private static Class listenerClass;
    private static Class sdkHelperClass;
    private static Class jLibraryClass;
    /**
     * Null when the helper class has no InitCert; initOaid then skips certificate setup.
     */
    private static Method certInitMethod;
    /**
     * When this is empty at init time, initOaid reads the certificate from assets instead.
     */
    private static volatile String certInfo;
    /**
     * Set at the end of initOaid whether or not the classes were found, so a failed lookup is not
     * repeated. A null context returns before this flag is set.
     */
    private static volatile boolean initialized = false;
    /**
     * A new latch is created on every getOaid call. It is counted down by the listener, by
     * getOaidReflect when retries run out, or once oaid is known.
     */
    private static volatile CountDownLatch latch;

    /**
     * isRetry limits the run to one InitSdk attempt instead of three. A cached value is returned
     * without waiting. The method returns "" if the classes are missing or anything throws;
     * otherwise it returns whatever oaid holds after the wait, which can still be "" on timeout.
     */
    public static String getOaid(Context context, boolean isRetry) {
        int retryCount = isRetry ? 1 : 3;
        TapADLogger.d("OaidExtention===== getOaid start =====");
        try {
            if (!initialized) {
                initOaid(context);
            }
            if (
                    sdkHelperClass == null || listenerClass == null ||
                            supplierClass == null
            ) {
                TapADLogger.d("OAID 读取类创建失败");
                return "";
            }
            // The latch must exist before getOaidReflect runs, because the listener and the retry
            // path count down whichever latch this field holds.
            latch = new CountDownLatch(1);
            if (TextUtils.isEmpty(oaid)) {
                getOaidReflect(
                        context,
                        retryCount
                );
                try {
                    // The wait ends at the first countDown or after five seconds. The await result
                    // is ignored, so a timeout looks the same as a release.
                    latch.await(5L, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    TapADLogger.e(e.toString());
                }
                TapADLogger.d("OaidExtention===== getOaid end ===== oaid:" + oaid);
            }
            return oaid;
        } catch (Throwable th) {
            TapADLogger.e(th.toString());
            return "";
        }
    }

    /**
     * Runs the class lookup and, when InitCert exists, passes it a certificate: certInfo if set,
     * otherwise the package's asset PEM. That PEM may be "" on failure and is passed anyway.
     */
    public static void initOaid(Context context) {
        if (context == null) return;
        TapADLogger.d(
                "OaidExtention ===== 初始化 start ====="
        );
        loadOaidClasses();
        if (
                sdkHelperClass == null || listenerClass == null ||
                        supplierClass == null
        ) {
            TapADLogger.d(
                    "OaidExtention OAID 读取类创建失败 "
            );
        } else {
            if (certInitMethod != null) {
                try {
                    String assetsCert = certInfo;
                    if (TextUtils.isEmpty(assetsCert)) {
                        TapADLogger.d(
                                "OaidExtention not set OAID certInfo before init, so try to load assets certInfo"
                        );
                        assetsCert = loadPemFromAssets(context);
                        if (
                                TextUtils.isEmpty(assetsCert)
                        ) {
                            TapADLogger.d(
                                    "OaidExtention load OAID certInfo from asset is fail"
                            );
                        }
                    }
                    // The call is static, so the receiver is null. Any failure here is only logged
                    // and does not stop initialized from being set.
                    certInitMethod.invoke(
                            null,
                            context,
                            assetsCert
                    );
                } catch (Throwable e) {
                    TapADLogger.d(
                            "OaidExtention not set OAID certInfo before init, so try to load assets certInfo"
                    );
                    TapADLogger.e(e.toString());
                }
            }
            TapADLogger.d(
                    "OaidExtention ===== 初始化 end ====="
            );
        }

        initialized = true;
    }

    /**
     * Each call is one attempt, and retryCount is the number of attempts left; at zero the call
     * only releases the latch. A result code other than the two accepted ones, or any exception,
     * recurses with one attempt fewer. For example, starting at 3, three rejections end in a call
     * with 0 that counts the latch down. The log indent grows by two spaces per spent attempt.
     */
    private static void getOaidReflect(Context context, int retryCount) {
        String space =
                StringUtils.repeat(' ', Math.max(3 - retryCount, 0) * 2);
        TapADLogger.d(
                "OaidExtention" +
                        space +
                        " ===== getOAIDReflect start ===== retryCount:" +
                        retryCount
        );
        if (retryCount == 0) {
            if (latch != null) {
                latch.countDown();
            }
            return;
        } else {
            try {
                if (jLibraryClass != null) {
                    // InitEntry exists only under the fallback class names and runs before each
                    // attempt.
                    jLibraryClass
                            .getDeclaredMethod(
                                    "InitEntry",
                                    Context.class
                            )
                            .invoke(null, context);
                }

                // The proxy implements whichever listener interface was found, so one handler
                // serves every naming layout.
                OaidListenerHandler handler = new OaidListenerHandler();
                // The Integer result is unboxed, so a null result throws and takes the exception
                // path as a retry.
                int errorCode =
                        (Integer) (sdkHelperClass
                                .getDeclaredMethod(
                                        "InitSdk",
                                        Context.class,
                                        boolean.class,
                                        listenerClass
                                ))
                                .invoke(
                                        null,
                                        context,
                                        true,
                                        Proxy.newProxyInstance(
                                                context
                                                        .getClassLoader(),
                                                new Class[]{
                                                        listenerClass,
                                                },
                                                handler
                                        )
                                );
                TapADLogger.d(
                        "MdidSdkHelper ResultCode : " + errorCode
                );
                // any other result code is retried with one attempt less
                if (
                        errorCode != 1008614 &&
                                errorCode !=
                                        1008610
                ) {
                    retryCount--;
                    getOaidReflect(
                            context,
                            retryCount
                    );
                    // After the recursion returns, retryCount here is one lower. If it is 0, the
                    // nested call has already counted down as well, and a second countDown on a
                    // latch of one has no effect.
                    if (retryCount == 0 && latch != null) {
                        latch.countDown();
                    }
                    TapADLogger.d(
                            "OaidExtention" +
                                    space +
                                    " ===== getOAIDReflect end ===== retryCount:" +
                                    retryCount +
                                    ",fail"
                    );
                    return;
                }
            } catch (Throwable th) {
                // Exceptions from reflection, InitEntry or InitSdk follow the same retry rule as a
                // rejected result code.
                TapADLogger.e(th.toString());
                retryCount--;
                getOaidReflect(
                        context,
                        retryCount
                );
                if (retryCount == 0 && latch != null) {
                    latch.countDown();
                }
                TapADLogger.d(
                        "OaidExtention" +
                                space +
                                " ===== getOAIDReflect end ===== retryCount:" +
                                retryCount +
                                ",exception"
                );
            } finally {
                // An attempt that already has the oaid releases the caller on the way out. An
                // accepted attempt whose id comes later leaves that to the listener.
                if (latch != null && !TextUtils.isEmpty(oaid)) {
                    latch.countDown();
                }
            }
        }
        TapADLogger.d(
                "OaidExtention" +
                        space +
                        " ===== getOAIDReflect end ===== retryCount:" +
                        retryCount
        );
    }

    /**
     * Reads the asset named after the package plus ".cert.pem" and rejoins the lines with '\n', so
     * the text ends in a newline. Any failure, such as a missing asset, returns "".
     */
    public static String loadPemFromAssets(Context context) {
        try {
            String assetName =
                    context
                            .getPackageName() +
                            ".cert.pem";

            InputStream input =
                    context
                            .getAssets()
                            .open(assetName);
            BufferedReader bufferedReader =
                    new BufferedReader(
                            new InputStreamReader(
                                    input
                            )
                    );
            StringBuilder stringBuilder =
                    new StringBuilder();
            while (true) {
                String readLine =
                        bufferedReader.readLine();
                if (readLine == null) {
                    bufferedReader.close();
                    return stringBuilder.toString();
                }
                stringBuilder.append(
                        readLine
                );
                stringBuilder.append(
                        '\n'
                );
            }
        } catch (Exception unused) {
            TapADLogger.e(
                    "loadPemFromAssetFile failed"
            );
            return "";
        }
    }

    /**
     * Tries three naming layouts in order and stops at the first where both the listener and
     * supplier classes load. The helper class is required: without it the method returns early and
     * leaves the other fields as they were. A missing InitCert only leaves certInitMethod null.
     */
    private static void loadOaidClasses() {
        try {
            sdkHelperClass = Class.forName(
                    "com.bun.miitmdid.core.MdidSdkHelper"
            );
        } catch (Throwable ex) {
            TapADLogger.e(ex.toString());
            return;
        }
        try {
            certInitMethod =
                    sdkHelperClass.getMethod(
                            "InitCert",
                            Context.class,
                            String.class
                    );
        } catch (NoSuchMethodException e) {
            TapADLogger.d("TapDB don't need load cert");
        }
        try {
            listenerClass = Class.forName(
                    "com.bun.miitmdid.interfaces.IIdentifierListener"
            );
            supplierClass = Class.forName(
                    "com.bun.miitmdid.interfaces.IdSupplier"
            );
            return;
        } catch (Exception e2) {
            try {
                listenerClass = Class.forName(
                        "com.bun.supplier.IIdentifierListener"
                );
                supplierClass = Class.forName(
                        "com.bun.supplier.IdSupplier"
                );
                // In the second layout, a missing JLibrary also sends the lookup on to the third.
                // In the third layout it is the last step, so its failure leaves the found
                // interfaces in place and jLibraryClass null.
                jLibraryClass = Class.forName("com.bun.miitmdid.core.JLibrary");
                return;
            } catch (Exception e3) {
                try {
                    listenerClass =
                            Class.forName(
                                    "com.bun.miitmdid.core.IIdentifierListener"
                            );
                    supplierClass =
                            Class.forName(
                                    "com.bun.miitmdid.supplier.IdSupplier"
                            );
                    jLibraryClass = Class.forName(
                            "com.bun.miitmdid.core.JLibrary"
                    );
                } catch (Exception ignored) {

                }
            }
        }

    }

    /**
     * Handler behind the listener proxy, covering two callback shapes. OnSupport(flag, supplier)
     * reads the value only when the flag is true, and onSupport(supplier) always reads it. Both
     * shapes then count the latch down. Any other method name returns null without touching the
     * latch.
     */
    static class OaidListenerHandler implements InvocationHandler {

        @Override
        public Object invoke(
                Object proxy,
                Method method,
                Object[] args
        ) {
            try {
                if ("OnSupport".equals(
                        method.getName()
                )) {
                    if (
                            (Boolean) args[0]
                    ) {
                        oaid =
                                (String) supplierClass
                                        .getDeclaredMethod(
                                                "getOAID"
                                        )
                                        .invoke(
                                                args[1]
                                        );
                        TapADLogger.d(
                                "OaidExtentionIdentifyListenerHandler oaid0:" +
                                        oaid
                        );
                    }
                } else if ("onSupport".equals(
                        method.getName()
                )) {
                    oaid =
                            (String) supplierClass
                                    .getDeclaredMethod(
                                            "getOAID"
                                    )
                                    .invoke(
                                            args[0]
                                    );
                    TapADLogger.d(
                            "OaidExtention IdentifyListenerHandler oaid1:" +
                                    oaid
                    );
                } else {
                    return null;
                }
                // Releases getOaid even when the flag was false and oaid stayed empty.
                latch.countDown();
                return null;
            } catch (Throwable th) {
                TapADLogger.e(th.toString());
                // A reflection failure still releases the waiter, so getOaid returns at once with
                // whatever oaid holds.
                latch.countDown();
                return null;
            }
        }
    }
}
