/*
 * Assembles what the icon request screen depends on and keeps the record of requests already sent.
 * AppDependencies builds the catalogue, usage, export and product parts from one Context, reading
 * this app's package name and last update time. UsageRepository counts sent products within a time
 * window through UsageDao. UsageDao queries the usage table of a single UsageDatabase per
 * application context.
 */
package unnamed

import android.content.Context
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** What the icon request screen needs: MainActivity makes one with AppDependencies(context). */
class AppDependencies(context: Context, val config: AppConfig = AppConfig(), preferences: PreferencesStore = PreferencesStore()) {
    val catalog = ProductCatalog()
    val account = Account()
    /**
     * Uses the application context, which lives as long as the process, rather than the one passed
     * in.
     */
    val usage = UsageRepository(context.applicationContext, preferences)
    /**
     * getPackageInfo on the app's own name; a NameNotFoundException is not caught, so construction
     * fails.
     */
    val appInfo = AppInfo(context.packageName, context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime)
    val exportService = ExportService(context.packageManager)
    val productRepository = ProductRepository(context.packageManager)
}

class SelectionLimits(val maxSelected: Int)

/** Blank templates and targets mean none is configured. */
class AppConfig(
    val limits: SelectionLimits = SelectionLimits(10),
    val exportTemplate: String = "",
    val premiumExportTemplate: String = "",
    val exportTarget: String = "",
    val premiumExportTarget: String = "",
)

/** identifier names the app in a request; timestamp is when it was last updated. */
class AppInfo(val identifier: String, val timestamp: Long)

class ExportService(val packageManager: PackageManager, val dispatcher: CoroutineContext = Dispatchers.Default)

class ProductRepository(val packageManager: PackageManager, val dispatcher: CoroutineContext = Dispatchers.IO)

/** Requests already sent; the quota period starts again at the "lastSync" time in the shared preferences. */
class UsageRepository(val context: Context, preferences: PreferencesStore) {
    val services = UsageServices(preferences)

    /**
     * Counts rows sent at or after now minus maxAge: a maxAge of 86400000 milliseconds, one day,
     * counts the last day's sends.
     */
    fun countSince(maxAge: Long): Int =
        UsageDatabase.getInstance(context).usageDao.countSince(System.currentTimeMillis() - maxAge)
}

class UsageServices(val preferences: PreferencesStore)

/** One row per product sent in a request, with the time it was sent. */
class UsageDatabase(val context: Context) : SQLiteOpenHelper(context, "usage.db", null, 1) {
    val usageDao = UsageDao(this)

    /**
     * No key or index: the same product may be recorded many times, one row per send.
     */
    override fun onCreate(db: SQLiteDatabase) = db.execSQL("CREATE TABLE usage (id TEXT NOT NULL, time INTEGER NOT NULL)")

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        private var instance: UsageDatabase? = null

        @Synchronized
        fun getInstance(context: Context): UsageDatabase {
            val app = context.applicationContext
            // Reused only for the same application context; another context replaces the cached
            // helper.
            return instance?.takeIf { it.context === app } ?: UsageDatabase(app).also { instance = it }
        }
    }
}

class UsageDao(private val database: UsageDatabase) {
    /** The send times of all rows. */
    fun observe(): Flow<List<Long>> = flow {
        // Reads once per collection and emits a single list; it does not emit again when rows are
        // added. The list is filled by stepping the cursor count times.
        database.readableDatabase.rawQuery("SELECT time FROM usage", null).use { cursor ->
            emit(List(cursor.count) { cursor.moveToNext(); cursor.getLong(0) })
        }
    }

    /**
     * COUNT(*) always yields one row, so moveToFirst succeeds and an empty table gives 0. The time
     * is bound as text, and the column's INTEGER affinity makes the comparison numeric.
     */
    fun countSince(time: Long): Int =
        database.readableDatabase.rawQuery("SELECT COUNT(*) FROM usage WHERE time >= ?", arrayOf(time.toString())).use { cursor ->
            cursor.moveToFirst()
            cursor.getInt(0)
        }
}

class Environment(val fileStore: File)

class EnvironmentProvider(val environment: Environment)

class CatalogServices(val environmentProvider: EnvironmentProvider, val usageRepository: UsageRepository)
