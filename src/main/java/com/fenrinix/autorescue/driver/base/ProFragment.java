package com.fenrinix.autorescue.driver.base;

import com.android.app.page.BaseFragment;

/**
 * Base of the app's fragments.
 */
public abstract class ProFragment extends BaseFragment {
}
