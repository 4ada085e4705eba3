/*
 * Shows the stored accounts in a list and holds the actions around them. onCreate builds the list
 * with swipe and drag support and subscribes it to the view model's live account list. It also
 * wires a main floating button that shows or hides two add buttons: one opens the QR scanner and
 * the other opens manual entry. The options menu toggles the list's edit mode, opens the PIN
 * change, about, privacy and language screens, and stores the biometric login switch that
 * LoginActivity reads. lastLocked records when the screen was created, stopped or resumed in time,
 * and onResume uses it to send the user back through MainActivity after a long absence.
 */
package sa.com.is.mpass.authenticator.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;

import sa.com.is.mpass.authenticator.model.Account;
import sa.com.is.mpass.authenticator.ui.RecyclerViewAdapter;
import sa.com.is.mpass.authenticator.util.Constants;
import sa.caltatix.al.oula.auth.R;

public class ListActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private AccountsViewModel accountsViewModel;
    public FloatingActionButton add_qr, add_manual;
    public final int CUSTOMIZED_REQUEST_CODE = 0x0000ffff;
    /**
     * True while the two add buttons and their labels are showing; the main button's click handler
     * flips it on each press.
     */
    private boolean isAllFabsVisible = false;
    private TextView add_qr_action_text;
    private TextView add_via_qr_code_action_text;
    private TextView close_text;
    /**
     * Whether the list is in edit mode; editIcon keeps the edit item's icon while it is cleared so
     * it can be put back on leaving edit mode.
     */
    private boolean editableMode;
    private Drawable editIcon;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    /**
     * Time of the last onCreate, onStop or in-time onResume; onResume measures the ten minute
     * limit from this value.
     */
    private Timestamp lastLocked;
    private LiveData<List<Account>> accountsList;
    private List<Account> listItems;
    private RecyclerViewAdapter recyclerViewAdapter;

    public static final int BARCODE_REQUEST_CODE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isAllFabsVisible = false;
        editableMode = false;

        // Starting the clock at creation means the first onResume finds it fresh and stays on this
        // screen.
        lastLocked = new Timestamp(Calendar.getInstance().getTimeInMillis());
        setContentView(R.layout.activity_list);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);




        recyclerView = findViewById(R.id.recyclerViewID);
        recyclerView.setLayoutManager(new LinearLayoutManager(ListActivity.this));
        // The adapter has to exist before the observer below, whose callback hands each new list
        // to it.
        recyclerViewAdapter = new RecyclerViewAdapter(ListActivity.this,listItems);
        // The swipe and drag callback works on the adapter, and the adapter also gets the touch
        // helper; attaching the helper to the recycler view is what turns the gestures on.
        SwipeAndDragHelper swipeAndDragHelper = new SwipeAndDragHelper(recyclerViewAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(swipeAndDragHelper);
        recyclerViewAdapter.setTouchHelper(touchHelper);
        recyclerView.setAdapter(recyclerViewAdapter);
        touchHelper.attachToRecyclerView(recyclerView);

        add_qr = findViewById(R.id.add_qr);
        add_manual = findViewById(R.id.add_manual);
        add_qr_action_text = findViewById(R.id.add_qr_action_text);
        add_via_qr_code_action_text= findViewById(R.id.add_via_qr_code_action_text);
        close_text = findViewById(R.id.close_options_text);

        // The add buttons and labels start hidden, so only the main button shows until it is
        // pressed.
        add_qr.setVisibility(View.INVISIBLE);
        add_manual.setVisibility(View.INVISIBLE);
        add_qr_action_text.setVisibility(View.INVISIBLE);
        add_via_qr_code_action_text.setVisibility(View.INVISIBLE);
        close_text.setVisibility(View.INVISIBLE);

        accountsViewModel = ViewModelProviders.of(this).get(AccountsViewModel.class);
        // Observing with this activity as owner ties updates to its lifecycle; each time the
        // stored accounts change, the whole list is passed to the adapter.
        accountsViewModel.getAllAccounts().observe(this, new Observer<List<Account>>() {
            @Override
            public void onChanged(final List<Account> entities) {
                recyclerViewAdapter.setAccounts(entities);

            }
        });


        FloatingActionButton fab = findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The first press shows the add buttons, labels and close text and turns the icon
                // into a cross; the next press hides them and restores the add icon. On hide the
                // labels go GONE rather than INVISIBLE, which also frees their layout space.
                if (!isAllFabsVisible) {
                    add_qr.show();
                    add_manual.show();
                    add_qr_action_text.setVisibility(View.VISIBLE);
                    add_via_qr_code_action_text.setVisibility(View.VISIBLE);
                    fab.setImageResource(R.drawable.cross);
                    close_text.setVisibility(View.VISIBLE);
                    isAllFabsVisible = true;
                } else {
                    add_qr.hide();
                    add_manual.hide();
                    add_qr_action_text.setVisibility(View.GONE);
                    add_via_qr_code_action_text.setVisibility(View.GONE);
                    fab.setImageResource(R.drawable.addwhite);
                    fab.setSize(fab.getSize() + 10);
                    close_text.setVisibility(View.INVISIBLE);
                    isAllFabsVisible = false;
                }
            }
        });
        add_qr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    startActivity(new Intent(ListActivity.this, QrCodeScannerActivity.class));
            }
        });
        add_manual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ListActivity.this, ManualActivationActivity.class));
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // getItem takes a position in menu_main, so indexes 1 and 3 depend on the item order in
        // that resource. Returning false here leaves the click to onOptionsItemSelected, where
        // edit mode is toggled.
        MenuItem editItem = menu.getItem(1);
        editItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return false;
            }
        });


        MenuItem bioAuthentication = menu.getItem(3);
        // The biometric switch is shown only on devices that can use it. Its check mark follows
        // the stored "enablebio" value, and anything other than "true", including a missing value,
        // leaves it unchecked.
        if(Constants.canThisDeviceAuthenticateviaBiometrics(this))
        {
            bioAuthentication.setVisible(true);
            SecurePreferences sharedPreferences = new SecurePreferences(this, "my-preferences", "YOUR_PREFERENCES_SECRET_KEY", true);
            String isBio = sharedPreferences.getString("enablebio");
            if(isBio != null && isBio.equals("true")){

                bioAuthentication.setChecked(true);
            } else if(isBio != null && isBio.equals("false")) {
                bioAuthentication.setChecked(false);
            } else {
                bioAuthentication.setChecked(false);
            }
        }
        else
        {
            bioAuthentication.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_settings) {
            startActivity(new Intent(ListActivity.this, ChangePINActivity.class));

            return true;
        }

        if (id == R.id.edit) {

            // Each press flips between edit mode and normal mode. While editing, the item reads
            // "done" and has no icon; the saved icon comes back on the way out. The adapter's
            // editableList is called on both transitions.
            if (!editableMode)
            {
                item.setTitle(R.string.done);
                editIcon = item.getIcon();
                item.setIcon(null);
                editableMode = true;
            }
            else
            {
                item.setTitle(R.string.edit);
                editableMode = false;
                item.setIcon(editIcon);
            }

            recyclerViewAdapter.editableList();
            return true;
        }

        if (id == R.id.about) {
            startActivity(new Intent(ListActivity.this, AboutActivity.class));
                return true;
        }
        if (id == R.id.privPolicy) {
            startActivity(new Intent(ListActivity.this, PrivacyPolicy.class));
            return true;
        }
        if (id == R.id.chgLang) {
            startActivity(new Intent(ListActivity.this, LanguageActivity.class));
        }

        // Flips the check mark and stores the new state as the string "true" or "false";
        // LoginActivity offers biometric login only when it reads "true".
        if (id == R.id.bioAuth) {
            SecurePreferences secure = new SecurePreferences(this, "my-preferences", "YOUR_PREFERENCES_SECRET_KEY", true);
            if(item.isChecked()){
                item.setChecked(false);
                secure.put("enablebio", "false");
            } else {
                item.setChecked(true);
                secure.put("enablebio", "true");
            }
        }

        // Items not handled above, including the language and biometric items, also reach the
        // default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // block the back button with the overriding method
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("ListActivity", "On Pause Called" + this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // after ten minutes away, go back through the lock screen
        if(lastLocked.getTime() < Calendar.getInstance().getTimeInMillis()-600000L) {
            // Example: resumed 601 seconds after the last stop, lastLocked lies 601000 ms back,
            // past the 600000 ms limit, so MainActivity runs again and routes through login.
            // Resumed after 300 seconds, the time is only refreshed.
            Intent intent = new Intent(ListActivity.this, MainActivity.class);
            startActivity(intent);
        }  else {
            lastLocked = new Timestamp(Calendar.getInstance().getTimeInMillis());
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
        // Marks when the screen left view, so time spent in the background counts toward the limit
        // checked in onResume.
        lastLocked = new Timestamp(Calendar.getInstance().getTimeInMillis());
    }

}
