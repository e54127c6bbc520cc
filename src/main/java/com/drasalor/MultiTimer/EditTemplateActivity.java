/*
 * Loads every template from DataBaseHelper into list and appends a blank CustomData, whose empty
 * title the adapter draws as the footer. TemplateAdapter reports each click with the row's
 * position and which button was pressed. Delete removes the row from the database and the list at
 * once. Edit sends the row to EditActivity and, on RESULT_OK, stores the returned copy and puts it
 * back into the list at the position the adapter remembered.
 */
package com.drasalor.MultiTimer;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the stored templates, footer row last, and edits or deletes them.
 */
public class EditTemplateActivity extends AppCompatActivity {
    /**
     * Shared with the adapter, so each removal or replacement here has to be followed by the
     * matching notify call.
     */
    List<CustomData> list = new ArrayList<>();
    TemplateAdapter adapter;
    private DataBaseHelper db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_template);
        Toolbar toolbar = findViewById(R.id.templateToolbar);
        setSupportActionBar(toolbar);

        db = new DataBaseHelper(this);
        list.addAll(Arrays.asList(db.getTemplateDataAll()));
        list.add(new CustomData());

        adapter = new TemplateAdapter(getApplicationContext(), list);
        RecyclerView rv = findViewById(R.id.TemplateList);
        rv.setAdapter(adapter);
        rv.setLayoutManager(new LinearLayoutManager(this));

        adapter.setOnItemClickListener((view, position, which) -> {
            CustomData data = list.get(position);
            if (which == TemplateAdapter.DELETE) {
                db.deleteTemplate(data.getId());
                // Removing the item and notifying that position lets the rows below shift up, and
                // the footer stays last.
                list.remove(position);
                adapter.notifyItemRemoved(position);
            } else if (which == TemplateAdapter.EDIT) {
                // The edited row's position is kept in the adapter until the result comes back.
                adapter.setPosition(position);
                Intent intent = new Intent(getApplicationContext(), EditActivity.class);
                intent.putExtra("data", data);
                mLauncherEdit.launch(intent);
            }
        });
    }

    ActivityResultLauncher<Intent> mLauncherEdit = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    // The returned data carries the template's id, so the update reaches the row
                    // that was edited; a canceled edit changes nothing.
                    CustomData data = (CustomData) result.getData().getSerializableExtra("data");
                    db.updateTemplateData(data.getId(), data);
                    list.set(adapter.getPosition(), data);
                    adapter.notifyItemChanged(adapter.getPosition());
                }
            });
}
