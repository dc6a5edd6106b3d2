/*
 * Application entry point that sets up analytics, push token handling, the image loader and a rule
 * for exiting the process. onCreate stores the static appContext before it starts a background
 * thread for token and push setup. It then configures the image loader, installs a VM policy and
 * registers a foreground listener. When the app goes to the background or its UI is hidden while
 * the static appRunning flag is false, it releases the device API, finishes all activities and
 * exits the process.
 */
package com.view.ppcs;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;

import com.app.common.config.AppConfig;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.baidu.mobstat.StatService;
import com.torbemex.ppcs_api.DpsTokenManager;
import com.view.ppcs.api.DeviceAPI;
import com.view.ppcs.push.google.FcmManager;
import com.view.ppcs.support.ActivityMonitor;
import com.view.ppcs.support.ActivityStack;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AppApplication extends Application {
    public static Context appContext;
    public static String appName;
    public static boolean isStarted;
    public static boolean appRunning;
    private static Map<String, Activity> activities  = new HashMap<String, Activity>();
    private AppApplication instance;

    private void initSdkAsync() {
        new Thread() {
            @Override
            public void run() {
                // The configured APP_NAME becomes the name of the preferences file that is opened
                // on the next line.
                DpsTokenManager.prefsName = AppConfig.getValue(appContext, "APP_NAME");
                SharedPreferences settings = getSharedPreferences(DpsTokenManager.prefsName, Context.MODE_PRIVATE);
                DpsTokenManager.getInstance(appContext).init();
                DpsTokenManager.dps_Token_FCM = settings.getString("dps_Token_FCM", "");
                // An empty stored FCM token, including the default when none was saved, triggers
                // FCM initialization; the DPS server is started in either case.
                if (DpsTokenManager.dps_Token_FCM.equals("")) {
                    FcmManager.getInstance(appContext).initFcm();
                }
                FcmManager.getInstance(appContext).startDpsServer();

                super.run();
            }
        }.start();
    }

    /**
     * Images show a default icon while loading and on failure, are cached in memory and on disk,
     * honour EXIF orientation, and decode at power-of-two sample sizes in ARGB_8888.
     */
    public void initImageLoader() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.icon_default)
                .showImageOnFail(R.mipmap.icon_default)
                .resetViewBeforeLoading(false)
                .delayBeforeLoading(0)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler())
                .build();

        File cacheDir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "MyApp"
                + File.separator + "files");

        // Three worker threads serve requests in FIFO order; memory caching uses a 2 MB LRU cache,
        // and the disk cache under cacheDir allows up to 50 MB or 1000 files, named by hash code.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).memoryCacheExtraOptions(480, 800).diskCacheExtraOptions(480, 800, null)//缓存到内存后大小
                .threadPoolSize(3).threadPriority(4).tasksProcessingOrder(QueueProcessingType.FIFO).denyCacheImageMultipleSizesInMemory().memoryCache(new LruMemoryCache(2 * 1024 * 1024))//内存缓存的最大值2M
                .memoryCacheSize(2 * 1024 * 1024)
                .memoryCacheSizePercentage(13).diskCache(new UnlimitedDiskCache(cacheDir))//硬盘缓存的目录
                .diskCacheSize(50 * 1024 * 1024)// 硬盘缓存的最大值50M
                .diskCacheFileCount(1000).diskCacheFileNameGenerator(new HashCodeFileNameGenerator()).imageDownloader(new BaseImageDownloader(getApplicationContext()))// 这里设置的是ImageDownloader
                .imageDecoder(new BaseImageDecoder(true)).defaultDisplayImageOptions(options).writeDebugLogs().build();

        ImageLoader.getInstance().init(config);
    }

    @Override
    public void onCreate() {
        StatService.setDebugOn(false);
        StatService.setAppKey("YOUR_BAIDU_STAT_APP_KEY");
        StatService.setStartType(true);
        StatService.autoTrace(this);
        super.onCreate();

        instance = this;

        // This must be set before initSdkAsync, because its thread reads appContext.
        appContext = getApplicationContext();

        initSdkAsync();
        initImageLoader();

        // On API 18 and later, a policy built from a new builder is installed and replaces any
        // earlier VM policy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }
        ActivityMonitor monitor = new ActivityMonitor();
        // The monitor reports foreground and background transitions for the whole app to this
        // listener; both callbacks log, and only the background one can shut down.
        monitor.register(this, new ActivityMonitor.ForegroundListener() {
            @Override
            public void onForeground() {
                Log.i("guo..", "前台");
            }

            @Override
            public void onBackground() {
                Log.i("guo..", "后台");
                // When appRunning is false, going to the background ends the process, after the
                // device API is released and every tracked activity is finished.
                if (!appRunning) {
                    DeviceAPI.destroy();
                    ActivityStack.getInstance().finishAll();
                    System.exit(0);
                }
            }
        });
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.i("guo..", "后台");
        // This is the same shutdown as onBackground, triggered when the system reports that all of
        // the app's UI is hidden.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            if (!appRunning) {
                DeviceAPI.destroy();
                ActivityStack.getInstance().finishAll();
                System.exit(0);
            }
        }
    }
}
