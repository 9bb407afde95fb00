/*
 * An empty subclass that takes all its behavior from the share library's callback activity base
 * class.
 */
package com.fenvevia.ucs.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
