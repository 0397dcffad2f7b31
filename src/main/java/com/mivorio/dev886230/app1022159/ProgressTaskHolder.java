package com.mivorio.dev886230.app1022159;

import android.os.AsyncTask;

/**
 * A background fetch that a progress dialog waits on; cancelling the dialog cancels it.
 */
abstract class ProgressTaskHolder<Params, Result> extends AsyncTask<Params, Void, Result> {
}
