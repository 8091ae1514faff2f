package com.callavia.android.utilities;

import com.callavia.android.CallaviaApplication;
import com.callavia.android.R;

public class Utility {

    /**
     * The site's host and port with no scheme, ending in "/", from the base_url setting.
     */
    public static String getBaseUrlWithoutPrefix() {
        return CallaviaApplication.getContext().getString(R.string.base_url);
    }
}
