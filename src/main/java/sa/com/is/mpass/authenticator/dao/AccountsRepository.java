/*
 * Hands each screen the accounts table through the DAO of the shared Room database. Every method
 * forwards straight to AccountDao, so each method's rules and results are the DAO's.
 */
package sa.com.is.mpass.authenticator.dao;

import android.app.Application;

import androidx.lifecycle.LiveData;

import java.util.List;

import sa.com.is.mpass.authenticator.model.Account;

/**
 * The accounts table as the screens use it. Every call runs on the caller's thread, so a write is
 * done when the call returns.
 */
public class AccountsRepository {

    private final AccountDao accountDao;

    public AccountsRepository(Application application) {
        // getDatabase works on the application context, so repositories from different screens
        // share one database instance.
        accountDao = AccountsDatabase.getDatabase(application).accountDao();
    }

    /**
     * Room runs this query off the main thread and delivers new lists to observers on each table
     * change.
     */
    public LiveData<List<Account>> getAllAccounts() {
        return accountDao.getAllAccounts();
    }

    public List<Account> findBySerialId(String serialId) {
        return accountDao.findBySerialId(serialId);
    }

    public List<Account> findByAccountName(String userName) {
        return accountDao.findByAccountName(userName);
    }

    public LiveData<List<Account>> findByAccountId(int userId) {
        return accountDao.findByAccountId(userId);
    }

    public List<Account> findByAccountIdOnlyList(int userId) {
        return accountDao.findByAccountIdOnlyList(userId);
    }

    /**
     * The account's id must be 0 for Room to generate one; a taken id fails with a constraint
     * error.
     */
    public void insert(Account account) {
        accountDao.insert(account);
    }

    /**
     * Rows are matched by id; an id with no row changes nothing.
     */
    public void update(Account account) {
        accountDao.update(account);
    }

    public void delete(Account account) {
        accountDao.delete(account);
    }

    public void deleteALL() {
        accountDao.deleteALL();
    }
}
