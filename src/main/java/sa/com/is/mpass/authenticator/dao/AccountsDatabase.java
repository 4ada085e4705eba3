package sa.com.is.mpass.authenticator.dao;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import sa.com.is.mpass.authenticator.model.Account;

/**
 * Version 1 with no migrations: changing Account's fields needs a version bump and a migration.
 */
@Database(entities = {Account.class}, version = 1, exportSchema = false)
public abstract class AccountsDatabase extends RoomDatabase {

    private static AccountsDatabase instance;
    // The application context the instance was built with.
    private static Context owner;

    public abstract AccountDao accountDao();

    /**
     * One database for the application. Screens read and write it from the main thread as well as
     * from their worker threads, so main-thread queries are allowed.
     */
    static synchronized AccountsDatabase getDatabase(Context context) {
        Context application = context.getApplicationContext();
        // A different application context closes the old database and builds a new one; otherwise
        // every caller shares one instance.
        if (instance == null || owner != application) {
            if (instance != null) {
                instance.close();
            }
            instance = Room.databaseBuilder(application, AccountsDatabase.class, "accounts_database")
                    .allowMainThreadQueries()
                    .build();
            owner = application;
        }
        return instance;
    }
}
