/*
 * Queries the MSA identifier SDK for the OAID, VAID and AAID and reports them to one
 * IFNSysCallback. Init must run first: it reads the per-package PEM certificate from assets and,
 * only when that text is non-empty, loads the native library and records in the shared static
 * isArchSupport whether the CPU ABI is not x86. getDeviceIds registers the certificate, starts the
 * SDK with this object as listener, and for final error codes calls onSupport itself. onSupport
 * stores the support flags and turns the supplier into one onSuccess or onError, unless the
 * supplier is null.
 */
package com.fensatec.libOaid;

import android.content.Context;
import android.text.TextUtils;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IPermissionCallbackListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.bun.miitmdid.pojo.IdSupplierImpl;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.data.OaidData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.List;

/**
 * 获取 OAID、 VAID 和 AAID 的帮助工具。
 */
public class OaidHelper implements IIdentifierListener {
	public static final String TAG = "OaidHelper";
	/**
	 * Both timestamps hold System.nanoTime values and are static, so every instance shares them;
	 * getTimeConsume and the log in getDeviceIds subtract them.
	 */
	public static long startTimeMillis;
	public static long endTimeMillis;
	/**
	 * Stays false until loadLibrary sees a non-x86 ABI, and loadLibrary runs only when isEnabled
	 * is true; while false, onSupport reports -200 before it looks at the certificate or the ids.
	 */
	private static boolean isArchSupport;
	private final IFNSysCallback<OaidData> mCallback;
	/**
	 * Empty when the asset is missing or unreadable, which turns isEnabled off and keeps the
	 * native library unloaded.
	 */
	private static String certContent;

	private static final String libName = "msaoaidsec";
	private static final String certSuffix = ".cert.pem";
	/**
	 * Per instance, so each new helper registers the certificate again on its first getDeviceIds.
	 */
	private boolean isCertInit = false;
	private boolean isSupported = false;
	private boolean isLimited = false;
	private boolean isSupportRequestOAIDPermission = false;
	public boolean isSDKLogOn = true;

	public OaidHelper(IFNSysCallback<OaidData> callback) {
		mCallback = callback;
		FNLog.i(TAG, "isArchSupport:" + isArchSupport);
		try {
			FNLog.i(TAG, "SDK version:" + MdidSdkHelper.SDK_VERSION_CODE);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static void Init(Context context){
		// 加载证书内容
		certContent = loadPemFromAssetFile(context, context.getPackageName() + certSuffix);

		// 加载对应的独立库
		if (isEnabled())
		{
			FNLog.i(TAG, "OaidHelper Init >> loadLibrary libName:" + libName);
			loadLibrary(libName);
		}
	}

	public static boolean isEnabled() {
		return !TextUtils.isEmpty(certContent);
	}

	public void getDeviceIdsWithRequestPermission(Context context) {
		getDeviceIdsWithRequestPermission(context, true, true, true);
	}

	public void getDeviceIds(Context context, boolean isGetOAID, boolean isGetVAID, boolean isGetAAID) {
		startTimeMillis = System.nanoTime();
		// Once registration succeeds it is not repeated; after a failure, or a throwing InitCert,
		// the flag stays false and the next call retries.
		if (!isCertInit) {
			try {
				startTimeMillis = System.nanoTime();
				isCertInit = MdidSdkHelper.InitCert(context, certContent);
			} catch (Throwable e) {
				e.printStackTrace();
			}

			if (!isCertInit) {
				FNLog.w(TAG, "getDeviceIds: cert init failed");
			}
		}

		try {
			MdidSdkHelper.setGlobalTimeout(5000L);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		int errCode = 0;
		try {
			errCode = MdidSdkHelper.InitSdk(context, isSDKLogOn, isGetOAID, isGetVAID, isGetAAID, this);
		} catch (Throwable e) {
			e.printStackTrace();
			// A throwing InitSdk is an sdk call error, so the callback still hears back.
			errCode = 1008615;
		} finally {
			FNLog.d(TAG, "Time Consume:" + (endTimeMillis - startTimeMillis));
		}

		// For the codes treated as final, onSupport is called here with a locally built supplier
		// so the callback gets a result; the async and sync-ok codes leave delivery to the
		// listener passed to InitSdk.
		IdSupplierImpl _supplierImpl = new IdSupplierImpl();

		if (errCode == 1008616) {
			FNLog.w(TAG, "cert not init or check not pass");
			onSupport(_supplierImpl);
		} else if (errCode == 1008612) {
			FNLog.w(TAG, "device not supported");
			onSupport(_supplierImpl);
		} else if (errCode == 1008613) {
			FNLog.w(TAG, "failed to load config file");
			onSupport(_supplierImpl);
		} else if (errCode == 1008611) {
			FNLog.w(TAG, "manufacturer not supported");
			onSupport(_supplierImpl);
		} else if (errCode == 1008615) {
			FNLog.w(TAG, "sdk call error");
			onSupport(_supplierImpl);
		} else if (errCode == 1008614) {
			FNLog.i(TAG, "result delay (async)");
		} else if (errCode == 1008610) {
			FNLog.i(TAG, "result ok (sync)");
		} else {
			FNLog.w(TAG, "getDeviceIds: unknown code: " + errCode);
			// Unknown codes give a callback only when the certificate failed; for example a return
			// of 0 with a registered certificate just logs a warning.
			if (!isCertInit) {
				onSupport(_supplierImpl);
			}
		}
	}

	public void getDeviceIdsWithRequestPermission(final Context context, final boolean isGetOAID,
												  final boolean isGetVAID, final boolean isGetAAID) {
		// The checks below read the flags onSupport last stored, so they reflect this query only
		// if its answer arrived before getDeviceIds returned; otherwise they hold earlier values,
		// false at first.
		getDeviceIds(context, isGetOAID, isGetVAID, isGetAAID);

		if (!getIsSupported()) {
			return;
		}
		if (!getIsLimited()) {
			return;
		}

		if (!getIsSupportRequestOAIDPermission()) {
			return;
		}

		FNLog.i(TAG, "initSdkWithPermissionCheck: requestOAIDPermission");
		// Permission is asked only for a supported, limited device whose SDK allows the request; a
		// grant repeats the whole query, a denial only logs.
		requestOAIDPermission(context, new IPermissionCallbackListener() {

			@Override
			public void onGranted(String[] permissions) {
				FNLog.i(TAG, "requestOAIDPermission 允许授权");
				getDeviceIds(context, isGetOAID, isGetVAID, isGetAAID);
			}

			@Override
			public void onDenied(List<String> permissions) {
				FNLog.i(TAG, "requestOAIDPermission 拒绝授权");
			}

			@Override
			public void onAskAgain(List<String> permissions) {
				FNLog.i(TAG, "requestOAIDPermission 拒绝且不再询问");
			}

		});
	}

	@Override
	public void onSupport(IdSupplier che) {
		// A null supplier returns without any callback, so the caller hears nothing for that
		// answer.
		if (che == null) {
			FNLog.w(TAG, "onSupport: supplier is null");
			return;
		}
		endTimeMillis = System.nanoTime();
		// Flags are stored before the arch and certificate checks so the getters reflect the
		// supplier even when an error is reported.
		setIsSupported(che.isSupported());
		setIsLimited(che.isLimited());
		setSupportRequestOAIDPermission(che.isSupportRequestOAIDPermission());
		if (!isArchSupport) {
			if (null != mCallback) {
				mCallback.onError(-200, "arch unsupport");
			}
			return;
		}

		if (!isCertInit) {
			if (null != mCallback) {
				mCallback.onError(-300, "cert init failed");
			}
			return;
		}

		// Success needs only a non-empty OAID; an empty VAID or AAID still passes.
		OaidData oaidData = new OaidData(che.getOAID(), che.getVAID(), che.getAAID());
		if (TextUtils.isEmpty(oaidData.getOaid())) {
			if (null != mCallback) {
				mCallback.onError(-100, "oaid is null");
			}
		} else {
			if (null != mCallback) {
				mCallback.onSuccess(oaidData);
			}
		}
	}

	public static String loadPemFromAssetFile(Context context, String certFileName) {
		String json = "";
		try (InputStream is = context.getAssets().open(certFileName);
			 BufferedReader bf = new BufferedReader(new InputStreamReader(is))) {
			String line;
			StringBuilder builder = new StringBuilder();
			// Each line gets a trailing newline, so lines A and B become "A\nB\n"; a failed open
			// or read logs and returns the empty string.
			while ((line = bf.readLine()) != null) {
				builder.append(line);
				builder.append('\n');
			}
			json = builder.toString();
		} catch (IOException e) {
			FNLog.e(TAG, "loadPemFromAssetFile failed");
		}
		return json;
	}

	public long getTimeConsume() {
		return endTimeMillis - startTimeMillis;
	}

	public static String loadLibrary(String libName) {
		String desc = "";
		Class<?> systemProperties = null;
		try {
			// The ABI comes from android.os.SystemProperties via reflection, with an empty
			// default; any failure is caught and leaves isArchSupport at its previous value.
			systemProperties = Class.forName("android.os.SystemProperties");
			Method getMethod = systemProperties.getMethod("get", new Class<?>[] { String.class, String.class });
			if (getMethod != null) {
				String cpu = (String) getMethod.invoke(systemProperties, new Object[] { "ro.product.cpu.abi", "" });
				if (cpu.contains("x86")) {
					isArchSupport = false;
				} else {
					isArchSupport = true;

					System.loadLibrary(libName);
				}
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
		// The description follows the flag, not the ABI read, so a failed lookup in a fresh
		// process also reports x86.
		if (!isArchSupport) {
			desc = "Arch: x86\n";
		} else {
			desc = "Arch: Not x86";
		}
		return desc;
	}

	public boolean isArchSupport() {
		return isArchSupport;
	}

	public void requestOAIDPermission(Context context, IPermissionCallbackListener permissionCallbackListener) {
		try {
			MdidSdkHelper.requestOAIDPermission(context, permissionCallbackListener);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public boolean getIsSupported() {
		return isSupported;
	}

	public boolean setIsSupported(boolean isSupported) {
		this.isSupported = isSupported;
		return isSupported;
	}

	public boolean getIsLimited() {
		return isLimited;
	}

	public boolean setIsLimited(boolean isLimited) {
		this.isLimited = isLimited;
		return isLimited;
	}

	public boolean getIsSupportRequestOAIDPermission() {
		return isSupportRequestOAIDPermission;
	}

	public void setSupportRequestOAIDPermission(boolean isSupportRequestOAIDPermission) {
		this.isSupportRequestOAIDPermission = isSupportRequestOAIDPermission;
	}
}
