/*
 * Logs in with a username and password from the input bundle through the repository. It then adds
 * the password and a "login" tag to the returned bundle.
 */
package app.task;

import android.os.Bundle;

import com.synera.cards.client.LoginActivity;

public class LoginTask extends BaseTask<Bundle> {
    private String username;
    private String password;


    /**
     * Both arguments have the login screen's type, which serves as both context and listener.
     */
    public LoginTask(LoginActivity context,
                             LoginActivity taskListener) {
        super(context, taskListener);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Bundle doInBackground(Bundle[] params) {
        username = params[0].getString("user");
        password = params[0].getString("pass");

        Bundle result = repository.login(username, password);
        result.putString("pass", password);
        result.putString("task", "login");
        result.getBoolean("status");
        return result;

    }
}
