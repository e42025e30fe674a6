// Stand-in for React Native: only what the SDK calls; no JavaScript runs.
package com.facebook.react.modules.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** JavaScript's AsyncStorage: a real SQLite database "RKStorage", one per app. */
public class ReactDatabaseSupplier extends SQLiteOpenHelper {
	private static final String TABLE = "catalystLocalStorage";
	private static ReactDatabaseSupplier instance;
	private final Context app;

	private ReactDatabaseSupplier(Context app) {
		super(app, "RKStorage", null, 1);
		this.app = app;
	}

	public static synchronized ReactDatabaseSupplier getInstance(Context context) {
		Context app = context.getApplicationContext();
		// This stub replaces the instance when the application context changes, whereas React
		// Native keeps the first one it made.
		if (instance == null || instance.app != app) {
			if (instance != null) {
				instance.close();
			}
			instance = new ReactDatabaseSupplier(app);
		}
		return instance;
	}

	public SQLiteDatabase get() {
		return getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}
}
