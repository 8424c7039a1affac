/*
 * Collects device ids by asking the registered handlers one after another, each going on only when
 * it calls back. The ids that handlers add are kept by type. Handlers are static and guarded by
 * the class lock, and the ids by the instance lock. getBestDeviceId prefers the OAID and falls
 * back to the Android id.
 */
package com.fensatec.util.device_id;

import android.annotation.SuppressLint;
import android.provider.Settings;
import android.text.TextUtils;

import com.fensatec.FNContext;
import com.fensatec.callback.IFNCompleteCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device ids that the modules find (OAID, VAID, AAID), and the handlers that find them.
 */
public class FNDeviceIdManager {
    private static final FNDeviceIdManager INSTANCE = new FNDeviceIdManager();
    private static final Map<String, IDeviceIdHandler> handlers = new LinkedHashMap<>();
    private final Map<String, String> ids = new LinkedHashMap<>();

    public static FNDeviceIdManager getInstance() {
        return INSTANCE;
    }

    public static synchronized void registerDeviceHandler(String type, IDeviceIdHandler handler) {
        handlers.put(type, handler);
    }

    public synchronized void addDeviceId(String type, String id) {
        ids.put(type, id);
    }

    public synchronized String getDeviceId(String type) {
        return ids.get(type);
    }

    /**
     * Asks each registered handler in turn, then calls done.
     */
    public void requestDeviceIds(IFNCompleteCallback done) {
        List<IDeviceIdHandler> list;
        synchronized (FNDeviceIdManager.class) {
            // A copy is taken so that handlers registered during a request are not asked and the
            // lock is not held while they run.
            list = new ArrayList<>(handlers.values());
        }
        ask(list, 0, done);
    }

    private void ask(List<IDeviceIdHandler> list, int index, IFNCompleteCallback done) {
        if (index >= list.size()) {
            done.Done();
            return;
        }
        // Each handler must call its callback once for done to run, and one that never calls back
        // stops the chain. The calls nest, so handlers that answer at once go one level deeper per
        // handler.
        list.get(index).getDeviceId(() -> ask(list, index + 1, done));
    }

    /**
     * The OAID when a module found one, else the Android id.
     */
    @SuppressLint("HardwareIds")
    public String getBestDeviceId() {
        String oaid = getDeviceId("OAID");
        if (!TextUtils.isEmpty(oaid)) return oaid;
        String androidId = Settings.Secure.getString(
                FNContext.getInstance().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }
}
