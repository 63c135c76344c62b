package com.drarador.data;

import java.util.HashMap;

/**
 * Registry of the data category singletons, created on first use from the data model package.
 */
public class OTDataManager {
	private static OTDataManager mInstance;
	private String mPackage;
	private HashMap<String, OTBaseData> mData = new HashMap<String, OTBaseData>();

	public static synchronized OTDataManager getInstance() {
		if (mInstance == null) {
			mInstance = new OTDataManager();
		}
		return mInstance;
	}

	public void initialize(String dataModelPackage) {
		// Must run before the first category lookup; otherwise the class name starts with "null."
		// and the lookup throws.
		mPackage = dataModelPackage;
	}

	/**
	 * The instance of class package + "." + dataCategory, created with its no-arg constructor.
	 */
	public OTBaseData getDataForCategory(String dataCategory) {
		OTBaseData data = mData.get(dataCategory);
		if (data == null) {
			try {
				// One instance per category name, reused until removeDataForCategory.
				data = (OTBaseData) Class.forName(mPackage + "." + dataCategory).newInstance();
			} catch (Exception e) {
				throw new IllegalArgumentException("no data class for category " + dataCategory, e);
			}
			mData.put(dataCategory, data);
		}
		return data;
	}

	public void removeDataForCategory(String dataCategory) {
		// The next lookup creates a fresh instance with an empty in-memory store.
		mData.remove(dataCategory);
	}
}
