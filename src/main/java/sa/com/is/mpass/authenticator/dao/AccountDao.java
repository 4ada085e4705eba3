/*
 * Room queries over the accounts table, which Room implements at build time. Lookups by serial
 * number, name and id return lists because nothing here makes those columns unique.
 */
package sa.com.is.mpass.authenticator.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

import sa.com.is.mpass.authenticator.model.Account;

@Dao
public interface AccountDao {

    /** Rows of equal order keep the order in which they were added. */
    @Query("SELECT * FROM accounts ORDER BY `order`, id")
    LiveData<List<Account>> getAllAccounts();

    @Query("SELECT * FROM accounts WHERE serialNumber = :serialId")
    List<Account> findBySerialId(String serialId);

    @Query("SELECT * FROM accounts WHERE accountName = :userName")
    List<Account> findByAccountName(String userName);

    /**
     * LiveData form: it emits again whenever the table changes.
     */
    @Query("SELECT * FROM accounts WHERE id = :userId")
    LiveData<List<Account>> findByAccountId(int userId);

    /**
     * Runs at once on the calling thread and returns the rows found now.
     */
    @Query("SELECT * FROM accounts WHERE id = :userId")
    List<Account> findByAccountIdOnlyList(int userId);

    @Insert
    void insert(Account account);

    /**
     * Update and delete match rows by primary key, so the id must be set.
     */
    @Update
    void update(Account account);

    @Delete
    void delete(Account account);

    /**
     * Empties the table; the ids already handed out are not reused by SQLite's rowid scheme unless
     * the table is empty and restarted.
     */
    @Query("DELETE FROM accounts")
    void deleteALL();
}
