/*
 * Lets the user enter or confirm an overlay name and returns it to the activity that started it.
 * The NAME extra pre-fills the field. Save validates the trimmed text; if a KMZ with that name, or
 * with it behind a leading underscore, already exists, it asks before returning the name with
 * RESULT_OK. Back returns RESULT_FIRST_USER and Cancel returns RESULT_CANCELED, which
 * CreateOverlayActivity treats as a step back and as an abort request.
 */
package com.ixtaro.mapover.overlays;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixtaro.mapover.R;
import com.ixtaro.mapover.misc.WebViewActivity;
import com.ixtaro.mapover.utils.FileUtils;
import com.ixtaro.mapover.utils.UI;

import java.io.File;

public class GetNameActivity extends AppCompatActivity
{
    private EditText txtOverlayName;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_get_name);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        txtOverlayName = findViewById(R.id.txtOverlayName);
        Button btnSave = findViewById(R.id.btnSave);

        String name;

        name = this.getIntent().getStringExtra("NAME");

        // With no name passed in, the Save button shows the finish label instead.
        if (name != null)
        {
            txtOverlayName.setText (name);
        }
        else
        {
            btnSave.setText (R.string.get_name_finish);
        }
    }

    // OPTION MENU

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_generic, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.menu_help)
        {
            Intent webViewer = new Intent(this, WebViewActivity.class);
            startActivity(webViewer);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // END OPTION MENU

    private void returnIfValid ()
    {
        // Checks run in order: blank, invalid file-name characters, then an existing file. Each
        // failed check shows a message and leaves the screen open.
        String name = txtOverlayName.getText().toString().trim();

        // A name made only of whitespace is rejected. The trimmed name is checked and returned.
        if (name.trim().equals(""))
        {
            UI.displayMessage(this, "Name Missing", "Overlay name can't be blank. Please try again.");
            return;
        }

        if (FileUtils.isInvalidFilename(name))
        {
            UI.displayMessage(this, "Invalid Name",
                    String.format ("Please enter a valid overlay name. Characters %s are not allowed.", "/\\\\?*:|\"<>"));
            return;
        }

        // Both files are looked up in the KMZ directory; for "Home" these are Home.kmz and
        // _Home.kmz.
        File file1 = new File (FileUtils.getKmzFileDirectory(), name.concat (".kmz"));
        File file2 = new File (FileUtils.getKmzFileDirectory(), "_".concat (name).concat (".kmz"));

        // Also check the name with a leading underscore.
        if (file1.exists() || file2.exists())
        {
            UI.displayYesNoDialog(this, "Name Exists", "Name already exists, overwrite?", new UI.AlertDialogCallback<Boolean>()
            {
                @Override
                public void alertDialogCallback(Boolean value)
                {
                    // Answering no keeps the screen open for another name.
                    if (value)
                    {
                        GetNameActivity.this.returnName ();
                    }
                }
            });
        }
        else
        {
            GetNameActivity.this.returnName ();
        }
    }

    private void returnName ()
    {
        Intent returnIntent = new Intent();
        // The text is read and trimmed again here, so it matches what returnIfValid checked.
        returnIntent.putExtra("NAME", txtOverlayName.getText().toString().trim());

        setResult (Activity.RESULT_OK, returnIntent);

        finish();
    }

    // BUTTON HANDLERS

    @Override
    public void onBackPressed()
    {
        // The result is set before the default back handling finishes the activity.
        setResult (Activity.RESULT_FIRST_USER, new Intent());
        super.onBackPressed();
    }

    public void btnSave_onClick (View view)
    {
        returnIfValid();
    }

    public void btnCancel_onClick (View view)
    {
        setResult (Activity.RESULT_CANCELED, new Intent());
        super.finish();
    }
}
