/*
 * Holds Account data for activities and forwards every query and write to an AccountsRepository
 * built from the Application, so it keeps no Activity context. The all-accounts LiveData is
 * fetched once in the constructor and handed to every caller. Because it is an AndroidViewModel,
 * it outlives configuration changes of the activity that owns it.
 */
package sa.com.is.mpass.authenticator.activities;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import java.util.List;

import sa.com.is.mpass.authenticator.dao.AccountsRepository;
import sa.com.is.mpass.authenticator.model.Account;

public class AccountsViewModel extends AndroidViewModel {

    private AccountsRepository accountsRepository;

    private LiveData<List<Account>> allAccounts;


    public AccountsViewModel(Application application) {
        super(application);
        accountsRepository = new AccountsRepository(application);
        // Fetched once here so that every getAllAccounts call returns the same LiveData instance.
        allAccounts = accountsRepository.getAllAccounts();
    }

    LiveData<List<Account>> getAllAccounts() {
        return allAccounts;
    }



    public List<Account> findBySerialId(String serialId){
        return  accountsRepository.findBySerialId(serialId);
    }

    public List<Account> findByAccountName(String userName){
        return  accountsRepository.findByAccountName(userName);
    }

    /**
     * Unlike the list lookups, this returns LiveData that observers can watch for the account with
     * that id.
     */
    public LiveData<List<Account>> findByAccountId(int userId){
        return  accountsRepository.findByAccountId(userId);
    }

    /**
     * List form of findByAccountId, returned directly rather than wrapped in LiveData.
     */
    public List<Account> findByAccountIdOnlyList(int userId){
        return  accountsRepository.findByAccountIdOnlyList(userId);
    }






    public void insert(Account account) {
        accountsRepository.insert(account);
    }

    public void deleteALL() { accountsRepository.deleteALL(); }

    public void delete(Account account) {
        accountsRepository.delete(account);
    }

    public void update(Account account) {
        accountsRepository.update(account);
    }


}
