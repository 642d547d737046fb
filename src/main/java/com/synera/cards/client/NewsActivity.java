/*
 * Shows a news list that is fetched by GetNewsTask, run through a BackgroundTaskFragment that
 * reports back through the TaskListener callbacks below. The loadSuccess flag is saved and
 * restored with the instance state. In onResume it decides whether to start the task or to attach
 * a fresh NewsGridAdapter and hide the progress, message and retry views. A failed load shows the
 * returned message and a reconnect button that starts the task again. While the activity is
 * resumed, a receiver finishes it when a logout broadcast arrives.
 */
package com.synera.cards.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.facebook.appevents.AppEventsLogger;

import app.adapter.NewsGridAdapter;
import app.task.BaseTask;
import app.task.GetNewsTask;
import app.ui.BackgroundTaskFragment;

public class NewsActivity extends BaseAppActivity
        implements BaseTask.TaskListener {
    ListView                listView;
    View                    progressView;
    TextView                msgView;
    /**
     * Holds this activity so the anonymous click listener can pass it to GetNewsTask as both
     * context and listener.
     */
    NewsActivity            self;
    Button                  reconnectButton;
    /**
     * Set only after a successful load and never reset to false, so once it is true every later
     * resume reuses the adapter instead of fetching again.
     */
    Boolean                 loadSuccess = false;
    private BackgroundTaskFragment  taskFragment;
    BroadcastReceiver       receiver;
    String                  logoutAction;

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Called after super so the finishing activity leaves with the left-to-right animation
        // pair; the up button in onOptionsItemSelected uses the same pair.
        overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = (ListView) findViewById(R.id.activity_news_listview);

        progressView = findViewById(R.id.activity_news_progress);

        msgView = (TextView) findViewById(R.id.activity_news_msg);

        self = this;

        reconnectButton = (Button) findViewById(R.id.activity_news_reconnect);
        reconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry path: a new task is built on each click, and nothing starts if the task
                // fragment is missing.
                GetNewsTask task = new GetNewsTask(self, self);
                if (taskFragment != null)
                    taskFragment.startTask(null, task);
            }
        });

        // add background task fragment
        FragmentManager fm = getSupportFragmentManager();
        // Looks up the fragment by the tag "task" first, so a recreated activity reuses the one
        // already in the fragment manager instead of adding a second.
        taskFragment = (BackgroundTaskFragment) fm.findFragmentByTag("task");
        if (taskFragment == null) {
            taskFragment = new BackgroundTaskFragment();
            fm.beginTransaction().add(taskFragment, "task").commit();
        }

        // Read once here; onResume uses it both to build the filter and to test each received
        // action.
        logoutAction = getString(R.string.action_logout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();

            // animation
            overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // save status
        outState.putBoolean("loadSuccess", loadSuccess);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate and before onResume, so the restored flag is already set when
        // onResume decides whether to load.
        super.onRestoreInstanceState(savedInstanceState);

        // load status
        if (savedInstanceState.containsKey("loadSuccess"))
            loadSuccess = savedInstanceState.getBoolean("loadSuccess");
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Logs 'app activate' App Events.
        String fbid = this.getString(R.string.facebook_adid);
        AppEventsLogger.activateApp(this.getApplication(), fbid);

        supportInvalidateOptionsMenu();

        IntentFilter filter = new IntentFilter();
        filter.addAction(logoutAction);
        filter.addCategory(this.getString(R.string.account_authority));
        // A new receiver is made on each resume and onPause unregisters it, so it listens only
        // while the activity is in the foreground.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Matches any action string that contains the logout action, not only an exact
                // match.
                if (action.contains(logoutAction))
                    finish();
            }
        };
        this.registerReceiver(receiver, filter);

        // load news if not loaded yet
        if (!loadSuccess) {
            // The task's progress and result come back through onPreExecute and onPostExecute
            // below.
            GetNewsTask task = new GetNewsTask(this, this);
            if (taskFragment != null)
                taskFragment.startTask(null, task);
        }
        else {
            // Already loaded, for instance after a rotation: only the adapter is recreated and the
            // status views are hidden, with no new request.
            NewsGridAdapter adapter = new NewsGridAdapter(this);
            listView.setAdapter(adapter);

            progressView.setVisibility(View.GONE);
            msgView.setVisibility(View.GONE);
            reconnectButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        // Null before the first onResume; otherwise this removes the receiver registered by the
        // last resume.
        if (receiver != null)
            unregisterReceiver(receiver);

        super.onPause();
    }

    @Override
    public void onPreExecute() {
        progressView.setVisibility(View.VISIBLE);
        msgView.setVisibility(View.GONE);
        reconnectButton.setVisibility(View.GONE);
    }

    @Override
    public void onPostExecute(Object result) {
        // The result is cast to a Bundle carrying a boolean "status" and, on failure, a "msg"
        // string; only these two entries are read.
        Bundle extras = (Bundle) result;

        if (extras.getBoolean("status")) {
            NewsGridAdapter adapter = new NewsGridAdapter(this);
            listView.setAdapter(adapter);

            progressView.setVisibility(View.GONE);
            msgView.setVisibility(View.GONE);
            reconnectButton.setVisibility(View.GONE);

            // set load status
            loadSuccess = true;
        }
        else {
            progressView.setVisibility(View.GONE);
            String errorMessage = extras.getString("msg");
            msgView.setVisibility(View.VISIBLE);
            msgView.setText(errorMessage);
            // The reconnect button is shown only on failure; its listener from onCreate starts a
            // new task.
            reconnectButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The remaining listener callbacks need no handling in this activity.
     */
    @Override
    public void onCancelled() {
    }

    @Override
    public void onProgressUpdate(Bundle progress) {

    }

    @Override
    public void onAllFinished() {

    }

    @Override
    public void onAttatchAgain() {

    }
}
