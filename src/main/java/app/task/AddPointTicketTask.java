/*
 * Background task that sends the "serial" and "cardId" values from its first Bundle argument to
 * repository.addPointTicket. It tags the returned Bundle with task "addpointticket" so a shared
 * listener can tell results apart.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

public final class AddPointTicketTask extends BaseTask<Bundle> {



    public AddPointTicketTask(Context activity, BaseTask.TaskListener _listener) {
        super(activity, _listener);



    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();


    }

    @Override
    protected Bundle doInBackground(Bundle... param) {



        String stringCode = param[0].getString("serial");
        String fileName = param[0].getString("cardId");

        Bundle r = this.repository.addPointTicket(stringCode,fileName);
        r.putString("task", "addpointticket");
        return r;
    }

}
