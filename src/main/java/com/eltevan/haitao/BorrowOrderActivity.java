package com.eltevan.haitao;

import android.app.Activity;

/** A screen of the larger app that the home page only starts; its label in the manifest tells which it is. */
public class BorrowOrderActivity extends Activity {
}
