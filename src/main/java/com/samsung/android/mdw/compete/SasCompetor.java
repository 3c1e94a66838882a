/*
 * A Sap/BtSap competor whose init, prepare and start return true without touching the base state.
 * deInit returns false, so the inherited map, own competitor and flags are never set or reset by
 * these calls.
 */
package com.samsung.android.mdw.compete;

import android.content.Context;

import com.samsung.android.mdw.def.DefCompetor;
import com.samsung.android.mdw.def.DefConnect;
import com.samsung.android.mdw.misc.Competitor;

public class SasCompetor extends ICompetor {
	/**
	 * Hides the base TAG; inherited methods keep logging with the base field.
	 */
	private static final String TAG = SasCompetor.class.getSimpleName();

	public SasCompetor(Context context, String name) {
		super(context, DefCompetor.Type.Sap, DefConnect.Protocol.BtSap, name);
	}

	@Override
	public boolean init() {
		return true;
	}
	
	@Override
	public boolean deInit() {
		return false;
	}
	
	@Override
	public boolean prepare(Competitor competitor) {
		return true;
	}

	@Override
	public boolean start() {
		return true;
	}
}
