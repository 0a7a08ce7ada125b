/*
 * installHook reads the live IPackageManager from two places, ActivityThread's static state and
 * the mPM field of the context's PackageManager. It wraps each one in a java.lang.reflect.Proxy
 * backed by HookInvocationHandler and writes the wrapper back into the same field. The handler
 * answers one query from the ApplicationInfoSource and forwards every other call to the wrapped
 * object.
 */
package shadow.transport;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Replaces the process-wide and context IPackageManager with proxies that
 * answer getApplicationInfo for the plugin package with the given info.
 */
public class PackageManagerHook {
    /**
     * Set in the finally block, so it becomes true after the first call whether or not the
     * reflection succeeded; later calls return at once and never wrap again.
     */
    public static boolean installed;

    public static void installHook(Context context, ApplicationInfoSource provider) {
        if (installed) return;
        try {
            Class iPackageManagerClass = Class.forName("android.content.pm.IPackageManager");
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Field sCurrentActivityThreadField = activityThreadClass.getDeclaredField("sCurrentActivityThread");
            sCurrentActivityThreadField.setAccessible(true);
            Object sCurrentActivityThread = sCurrentActivityThreadField.get(null);
            Field sPackageManagerField = activityThreadClass.getDeclaredField("sPackageManager");
            sPackageManagerField.setAccessible(true);
            Object iPackageManager = sPackageManagerField.get(sCurrentActivityThread);
            // Nothing is wrapped here if the process-wide manager has not been created yet; the
            // context branch below still runs.
            if (iPackageManager != null) {
                Object proxy = Proxy.newProxyInstance(
                        iPackageManager.getClass().getClassLoader(),
                        new Class[]{iPackageManagerClass},
                        new HookInvocationHandler(iPackageManager, provider)
                );
                sPackageManagerField.set(sCurrentActivityThread, proxy);
            }

            PackageManager pm = context.getPackageManager();
            // getDeclaredField only searches the concrete class of the returned PackageManager, so
            // a subclass that inherits mPM raises NoSuchFieldException and this step is skipped.
            Field mPMField = context.getPackageManager().getClass().getDeclaredField("mPM");
            mPMField.setAccessible(true);
            Object mPM = mPMField.get(pm);
            if (mPM != null) {
                Object mProxy = Proxy.newProxyInstance(
                        mPM.getClass().getClassLoader(),
                        new Class[]{iPackageManagerClass},
                        new HookInvocationHandler(mPM, provider)
                );
                mPMField.set(pm, mProxy);
            }
        }  catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        } finally {
            installed = true;
        }
    }

    public static class HookInvocationHandler implements InvocationHandler {
        public final Object target;
        public final ApplicationInfoSource provider;

        public HookInvocationHandler(Object target,
            ApplicationInfoSource provider) {
            this.target = target;
            this.provider = provider;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Matches by method name and first argument only, so every getApplicationInfo overload
            // is answered for that package whatever its flag or user arguments.
            if ("getApplicationInfo".equals(method.getName()) && "com.smwl.smsdk.plugin".equals(args[0])) {
                return this.provider.getApplicationInfo();
            }
            // The target's own exception is rethrown unwrapped, as the interface declares it.
            try {
                return method.invoke(this.target, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        }

    }


    public interface ApplicationInfoSource {
        public ApplicationInfo getApplicationInfo();
    }}
