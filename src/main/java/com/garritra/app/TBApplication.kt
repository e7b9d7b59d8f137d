package com.garritra.app

import android.app.Application
import androidx.room.Room
import com.garritra.app.data.Prefs
import com.garritra.app.data.Repository
import com.garritra.app.data.TBDatabase
import com.garritra.app.net.ApiClient
import com.garritra.app.sync.SyncEngine

/** Builds the app's single instances once; screens and activities read them from here. */
class TBApplication : Application() {
    lateinit var prefs: Prefs
    lateinit var api: ApiClient
    lateinit var repo: Repository
    lateinit var sync: SyncEngine

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        // A rejected refresh token clears the stored session, so the app shows signed out.
        api = ApiClient(getString(R.string.api_base_url)) { prefs.setSession(null, null, null) }
        val db = Room.databaseBuilder(this, TBDatabase::class.java, "thoughts.db").build()
        repo = Repository(db, prefs)
        sync = SyncEngine(db, repo, prefs, api)
    }
}
