/*
 * Binds stored accounts to list rows that show one-time codes. On each bind the account's seed is
 * base64-decoded and decrypted with an IV read from secure preferences, then turned into a code:
 * MPASS accounts use OTP.generate over fixed 30-second steps, and other accounts use HOTP
 * (counter-driven, with a refresh button) or TOTP with the account's own step, digits and hash.
 * Timed rows get an MpassTimer kept on the ViewHolder, which is cancelled on rebind, recycle, edit
 * mode and delete. editableList toggles an edit mode that swaps codes for drag handles and delete
 * buttons. Drags reorder the list and rewrite every account's order through AccountsViewModel.
 */
package sa.com.is.mpass.authenticator.ui;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.io.BaseEncoding;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import sa.com.is.mpass.authenticator.activities.AccountsViewModel;
import sa.com.is.mpass.authenticator.activities.ListActivity;
import sa.com.is.mpass.authenticator.activities.SecurePreferences;
import sa.com.is.mpass.authenticator.activities.SwipeAndDragHelper;
import sa.com.is.mpass.authenticator.activities.UserDetailsActivity;
import sa.com.is.mpass.authenticator.model.Account;
import sa.com.is.mpass.authenticator.oath.keyprovisioning.OTPKey;
import sa.com.is.mpass.authenticator.oath.otp.HOTP;
import sa.com.is.mpass.authenticator.oath.otp.HmacShaAlgorithm;
import sa.com.is.mpass.authenticator.oath.otp.TOTP;
import sa.com.is.mpass.authenticator.otp.OTP;
import sa.com.is.mpass.authenticator.sec.DeCryptor;
import sa.com.is.mpass.authenticator.util.Constants;
import sa.caltatix.al.oula.auth.R;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>  implements SwipeAndDragHelper.ActionCompletionContract {
    private AlertDialog dialog;
    private AlertDialog.Builder alertDialogBuilder;
    private LayoutInflater inflater;
    private List<Account> accounts;
    private ListActivity context;
    /**
     * False after construction and flipped only by editableList; it is read both on every bind and
     * in the ViewHolder constructor.
     */
    private boolean editableMode;
    /**
     * Null until setTouchHelper is called; the drag-handle touch listener calls startDrag on it,
     * so it must be set before edit mode is used.
     */
    private ItemTouchHelper touchHelper;


    /**
     * A timer restarts itself in onFinish, so without this cancel a recycled row would keep
     * writing the old account's code into views that now belong to another account.
     */
    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        if(holder.mpassTimer != null)
            holder.mpassTimer.cancel();
        Log.d("Recyler", "onViewRecyled....");
    }
    // data is passed into the constructor
    public RecyclerViewAdapter(ListActivity context, List<Account> accounts) {
        this.context = context;
        this.accounts = accounts;
        this.editableMode = false;

    }

    /**
     * Replaces the whole list and rebinds every row; a null list shows zero rows through
     * getItemCount.
     */
    public void setAccounts(List<Account> accounts) {
        this.accounts = accounts;
        notifyDataSetChanged();
    }


    // inflates the row layout from xml when needed
    @Override
    public RecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row, parent, false);
            return new ViewHolder(view, context);
        }

    // binds the data to the textview in each row
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        Account act = accounts.get(position);
        Log.d("RecyclerViewAdapter", "account details:" + act.toString());
        // A holder bound again without being recycled still owns the timer of its last bind.
        if(holder.mpassTimer != null)
            holder.mpassTimer.cancel();

        // Index of the current 30-second wall-clock step; for example, at 95,000 ms it is 3. Only
        // the MPASS branch uses it.
        final long stepCounter =   System.currentTimeMillis() / 30000L;
        // If any decode, decrypt or generate step throws, the rest of this block is skipped and
        // the trace is printed, but the edit-mode visibility block below still runs.
        try {
            DeCryptor deCryptor = new DeCryptor();
            // IVs are stored per account under the serial number plus "_iv", as base64 text.
            SecurePreferences pref = new SecurePreferences(context, "iv-preferences", "SECURE_PREFS_SECRET_PLACEHOLDER", true);
            String strBase64IV = pref.getString(act.getSerialNumber()+"_iv");
                // MPASS rows always use a 30-second period and a fixed provider label, whatever
                // the account's own seconds value.
                if(act.getAccountType() == Constants.USER_ACCOUNT_TYPE.MPASS.ordinal()) {
                    holder.serviceProvider.setText("Example Finance");
                    // The stored seed is base64 ciphertext; it is decrypted with the IV loaded
                    // above.
                    byte[] strToDeCrypt = android.util.Base64.decode(act.getSeed(), android.util.Base64.DEFAULT);
                    String decryptedString = deCryptor.decryptData("asnsk289374jadmfjui93kd80933k", strToDeCrypt, Base64.decode(strBase64IV, android.util.Base64.DEFAULT));
                    // Shows a code at once so the row is not blank until the timer's first tick.
                    holder.otp.setText(OTP.generate(decryptedString, String.valueOf(stepCounter), act.getNumDigits(), "totp"));
                    holder.accountName.setText(act.getAccountName());
                    // The bar counts seconds, matching the whole-second progress that MpassTimer
                    // writes on each tick.
                    holder.progressBar.setMax(30);
                    holder.progressBar.setProgress(30);
                    // The countdown lasts 30 s from bind time; its ticks show the next step's code
                    // as soon as the current step ends.
                    holder.mpassTimer = new MpassTimer(30000, 1000, holder.progressBar, holder.v, decryptedString, act, holder.otp);
                    holder.mpassTimer.start();
                } else {
                    byte[] strToDeCrypt = null;
                    String tokenIssuer = act.getTokenIssuer();
                    // The label is cleared when there is no issuer, so a reused holder does not
                    // keep the previous account's issuer.
                    if (tokenIssuer != null && !tokenIssuer.isEmpty()) {
                        holder.serviceProvider.setText(act.getTokenIssuer());
                    } else {
                        holder.serviceProvider.setText("");
                    }
                    strToDeCrypt = android.util.Base64.decode(act.getSeed(), android.util.Base64.DEFAULT);

                String decryptedString = deCryptor.decryptData("asnsk289374jadmfjui93kd80933k", strToDeCrypt, Base64.decode(strBase64IV, android.util.Base64.DEFAULT));
                // The decrypted seed is base32 text; Guava's base32 alphabet is upper case, and
                // Locale.ROOT avoids locale-specific case mapping.
                final byte[] seedByte = BaseEncoding.base32().decode(decryptedString.toUpperCase(Locale.ROOT));
                // HOTP codes depend only on the stored counter, so no timer is started; the bar is
                // hidden and the refresh button shown instead.
                if(act .getAlgorithm() == OTPKey.OTPType.HOTP.ordinal()) {
                    HOTP hotp = HOTP.key(seedByte)
                            .digits(act.getNumDigits())
                            .movingFactor(act.getCounter())
                            .hashalgorithm(act.getHashAlgorithm())
                            .build();
                    holder.otp.setText(hotp.value());
                    holder.progressBar.setVisibility(View.INVISIBLE);
                    holder.hotpRefreshButton.setVisibility(View.VISIBLE);
                    // Saved so the refresh button's listener can reload this account by id.
                    holder.userId =act.getId();
                    holder.accountName.setText(act.getAccountName());


                } else { // OTPTYPE.TOTP
                    // Only the exact strings "SHA256" and "SHA512" change the hash; any other
                    // value keeps SHA-1, and a null name throws into the catch below.
                    HmacShaAlgorithm hmacShaAlgorithm = HmacShaAlgorithm.HMAC_SHA_1;

                    if (act.getHashAlgorithm().equals("SHA256")) {
                        hmacShaAlgorithm = HmacShaAlgorithm.HMAC_SHA_256;
                    } else if (act.getHashAlgorithm().equals("SHA512")) {
                        hmacShaAlgorithm = HmacShaAlgorithm.HMAC_SHA_512;
                    }

                    // The step is given in milliseconds; for example, a 30-second account gives
                    // 30,000.
                    TOTP totp = TOTP.key(seedByte)
                            .timeStep(TimeUnit.SECONDS.toMillis(act.getSeconds()))
                            .digits(act.getNumDigits())
                            .hmacSha(hmacShaAlgorithm)
                            .build();
                    holder.otp.setText(totp.value());
                    holder.accountName.setText(act.getAccountName());
                    // Max and progress are in seconds, the same unit MpassTimer uses when it
                    // updates the bar.
                    holder.progressBar.setMax(act.getSeconds());
                    holder.progressBar.setProgress(act.getSeconds());
                    // Duration is the account's step in milliseconds; the ticks follow the
                    // wall-clock step, as for MPASS rows.
                    holder.mpassTimer = new MpassTimer(act.getSeconds()*1000L, 1000, holder.progressBar, holder.v, decryptedString, act, holder.otp);
                    holder.mpassTimer.start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // In edit mode the code is hidden and the timer cancelled, so nothing updates while the
        // row shows its drag handle and delete button.
        if (editableMode) {
            holder.burgerImg.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.VISIBLE);
            // The holder's onClick treats an ImageButton click as a delete request.
            holder.deleteButton.setOnClickListener(holder);
            holder.otp.setVisibility(View.INVISIBLE);
            holder.copyButton.setVisibility(View.INVISIBLE);
            if(holder.mpassTimer != null)
                holder.mpassTimer.cancel();
            holder.progressBar.setVisibility(ProgressBar.INVISIBLE);
            holder.hotpRefreshButton.setVisibility(View.INVISIBLE);

            holder.burgerImg.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A drag starts as soon as the handle is pressed, without a long press;
                    // returning false leaves the event unconsumed.
                    if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        touchHelper.startDrag(holder);
                    }
                    return false;
                }
            });
        } else {
            // Leaving edit mode rebinds each row through editableList, so the bind above has
            // already started a fresh timer before this block runs.
            holder.otp.setVisibility(View.VISIBLE);
            // HOTP rows keep the refresh button shown above; the timed rows keep their bar.
            boolean hotpRow = act.getAccountType() != Constants.USER_ACCOUNT_TYPE.MPASS.ordinal()
                    && act.getAlgorithm() == OTPKey.OTPType.HOTP.ordinal();
            // Uses the same test as the branches above, so a HOTP row keeps its refresh button and
            // a timed row its bar.
            holder.progressBar.setVisibility(hotpRow ? ProgressBar.INVISIBLE : ProgressBar.VISIBLE);
            holder.hotpRefreshButton.setVisibility(hotpRow ? View.VISIBLE : View.INVISIBLE);
            holder.burgerImg.setVisibility(View.INVISIBLE);
            holder.deleteButton.setVisibility(View.INVISIBLE);
            holder.accountName.setVisibility(View.VISIBLE);
            holder.copyButton.setVisibility(View.VISIBLE);

        }


    }

    // total number of rows
    @Override
    public int getItemCount() {
        return accounts != null? accounts.size():0;
    }

    /**
     * Each row must rebind to apply the new mode, so every position is notified; this needs a
     * non-null list.
     */
    public void editableList() {
        if(this.editableMode) {
            this.editableMode = false;

        } else {
            this.editableMode = true;
        }
        Log.d("Recycler", "" + this.accounts.size());
        for(int i = 0; i < this.accounts.size(); i++) {
            Log.d("Recycler", "" + this.accounts.size());
            notifyItemChanged(i);
        }
    }

    /**
     * Delegating to super sends payload updates to the full two-argument bind, so they re-run
     * decryption and restart the timer.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
    }

    /**
     * Moves a copy of the account from the old index to the new one, then renumbers every
     * account's order from 0 upward and saves each one. For example, moving index 3 to 0 in a
     * four-item list gives the moved item order 0 and shifts the former items 0 to 2 up to orders
     * 1 to 3.
     */
    @Override
    public void onViewMoved(int oldPosition, int newPosition) {
        Account targetAct = accounts.get(oldPosition);
        final Account act = new Account(targetAct);
        accounts.remove(oldPosition);
        accounts.add(newPosition, act);


        AccountsViewModel accountsViewModel = ViewModelProviders.of(context).get(AccountsViewModel.class);

        int counter = 0;
        for(Account temp: accounts) {
            temp.setOrder(counter);
            accountsViewModel.update(temp);
            counter++;
        }

        // Called after the list changes so the adapter's positions match the list.
        notifyItemMoved(oldPosition, newPosition);
    }

    /**
     * Swipes are only logged; nothing is removed.
     */
    @Override
    public void onViewSwiped(int position) {
        Log.d("Recyler", "onViewSwiped");
    }

    public void setTouchHelper(ItemTouchHelper touchHelper) {
        this.touchHelper = touchHelper;
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * These views are looked up once per holder and reused across binds.
         */
        public TextView otp, accountName, serviceProvider;

        public ProgressBar progressBar;
        public ImageButton burgerImg, deleteButton,hotpRefreshButton, copyButton;
        /**
         * userId is set only when a HOTP row is bound, and act is filled by the refresh listener.
         */
        public int id;
        public MpassTimer mpassTimer;
        public  int userId;
        private  Account act = null;
        public View v;
        private ListActivity locCtx;

        public ViewHolder(View itemView, ListActivity ctx) {
            super(itemView);
            // This sets the enclosing adapter's context field, which the copy listener reads.
            context = ctx;
            locCtx = ctx;
            otp = itemView.findViewById(R.id.otp);
            accountName = itemView.findViewById(R.id.userName);
            serviceProvider = itemView.findViewById(R.id.serviceProvider);
            progressBar = itemView.findViewById(R.id.progressBar);
            burgerImg = itemView.findViewById(R.id.burgerImg);
            deleteButton = itemView.findViewById(R.id.deleteButton);
            hotpRefreshButton = itemView.findViewById(R.id.refreshHOTPButton);
            copyButton = itemView.findViewById(R.id.copyButton);
            copyButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboard =   (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the code currently shown in the row, whatever mode produced it.
                    ClipData clip = ClipData.newPlainText("text", otp.getText());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(context, R.string.copyOTP ,Toast.LENGTH_SHORT).show();
                }
            });
            hotpRefreshButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   // Reloads the account by userId and uses the first match, so a missing account
                   // throws into the catch.
                   try {
                    DeCryptor deCryptor = new DeCryptor();
                    AccountsViewModel accountsViewModel = ViewModelProviders.of(locCtx).get(AccountsViewModel.class);
                    List<Account> accounts = accountsViewModel.findByAccountIdOnlyList(userId);
                    act = accounts.get(0);
                    SecurePreferences pref = new SecurePreferences(context, "iv-preferences", "SECURE_PREFS_SECRET_PLACEHOLDER", true);
                    String strBase64IV = pref.getString(act.getSerialNumber() + "_iv");

                       String decryptedString = deCryptor.decryptData("asnsk289374jadmfjui93kd80933k", Base64.decode(act.getSeed(), Base64.DEFAULT), Base64.decode(strBase64IV, android.util.Base64.DEFAULT));
                       final byte[] seedByte = BaseEncoding.base32().decode(decryptedString.toUpperCase(Locale.ROOT));
                       // The code is built for counter + 1 and that same value is saved next, so
                       // the shown code and the stored counter stay in step. For example, a stored
                       // counter of 5 shows the code for 6 and saves 6.
                       HOTP hotp = HOTP.key(seedByte)
                               .digits(act.getNumDigits())
                               .movingFactor(act.getCounter()+1)
                               .hashalgorithm(act.getHashAlgorithm())
                               .build();
                       otp.setText(hotp.value());
                       act.setCounter(act.getCounter()+1);
                       accountsViewModel.update(act);
                       // Rebinds every row after the counter is saved.
                       notifyDataSetChanged();
                   } catch (Exception e) {
                       e.printStackTrace();
                   }
                }
            });


            // MpassTimer receives this view and makes its background transparent.
            v = itemView;
            // The constructor applies the mode at creation, and each bind applies it again.
            if(editableMode == true) {
                if(mpassTimer != null)
                    mpassTimer.cancel();
                progressBar.setVisibility(ProgressBar.INVISIBLE);
                copyButton.setVisibility(View.INVISIBLE);
                hotpRefreshButton.setVisibility(View.INVISIBLE);
                otp.setVisibility(View.INVISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                burgerImg.setVisibility(View.VISIBLE);

                deleteButton.setOnClickListener(this);
            } else {
                otp.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.INVISIBLE);
                burgerImg.setVisibility(View.INVISIBLE);
                accountName.setVisibility(View.VISIBLE);
                copyButton.setVisibility(View.VISIBLE);

            }

            // Clicking the row opens the details screen; the delete button is also routed to this
            // method.
            itemView.setOnClickListener(this);


        }

        @Override
        public void onClick(View v) {

            Log.d("RecylerViewAdapter", v.toString());
            // The position is read at click time, so it reflects any moves made since the row was
            // bound.
            int position = getAdapterPosition();
            final Account act = accounts.get(position);
            // The copy and refresh buttons have their own listeners and the handle has only a
            // touch listener, so in practice an ImageButton here is the delete button.
            if(v instanceof ImageButton) {
                AlertDialog.Builder builder = new AlertDialog.Builder(locCtx);

                builder.setTitle("Delete Account");
                builder.setMessage("Are you sure you want to delete?");

                // The listener captures the current timer and position when the dialog is built.
                builder.setPositiveButton(android.R.string.yes, new DeleteDialogListener(this.mpassTimer, locCtx, position, act));

                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            } else {
                // The details screen receives the account's id, name, creation date, serial number
                // and type as extras.
                Intent intent = new Intent(locCtx, UserDetailsActivity.class);
                intent.putExtra("userName", act.getAccountName());
                intent.putExtra("createdDate", act.getCreatedDate());
                intent.putExtra("serialNum", act.getSerialNumber());
                intent.putExtra("id", act.getId());
                intent.putExtra("accountType", act.getAccountType());
                locCtx.startActivity(intent);
            }
        }

        /**
         * On confirm, this stops the row timer, deletes the account through the view model, and
         * removes its row from the list at the captured position, animated.
         */
        class DeleteDialogListener implements DialogInterface.OnClickListener {
            /**
             * These copies are taken when the dialog is shown and stay fixed until the user
             * confirms.
             */
            private MpassTimer mpassTimer;
            private ListActivity locCtx;
            private int position;
            private Account account;
            public DeleteDialogListener(MpassTimer mpassTimer, ListActivity locCtx, int position, Account account) {
                this.mpassTimer = mpassTimer;
                this.locCtx = locCtx;
                this.position = position;
                this.account = account;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The timer is cancelled first so it stops writing to the row that is being
                // removed.
                if (mpassTimer != null){
                    mpassTimer.cancel();
                }
                AccountsViewModel accountsViewModel = ViewModelProviders.of(locCtx).get(AccountsViewModel.class);
                // The account is deleted from storage, removed from the in-memory list at the
                // captured index, and the removal is animated.
                accountsViewModel.delete(account);
                accounts.remove(position);
                notifyItemRemoved(position);
            }
        }
    }
}
