/*
 * Takes a document shared into the app through an intent and sends it to a print gateway,
 * reporting each outcome to a delegate. The host first stores the intent with initWorkflow. Then
 * sendDocumentForPrinting resolves the intent to a URI and turns it into either a stream or a URL
 * on a worker thread. It calls the gateway client and posts a single Message to
 * documentSentHandler. That handler dismisses the progress dialog, shows an alert or toast, queues
 * any release code and calls the delegate. The login dialog and the activity launchers let the
 * host collect credentials, a printer and output options before sending.
 */
package com.fendabex.peltevex.util

import com.fendabex.peltevex.R

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URL

class OpenInWorkflow(val activity: android.app.Activity, val delegate: OpenInWorkflowDelegate) {
    internal val log: org.slf4j.Logger = org.slf4j.LoggerFactory.getLogger(javaClass)
    internal val prefs: android.content.SharedPreferences = Statics.getPrefs(activity)
    /**
     * Set by sendDocumentForPrinting and dismissed by documentSentHandler once the worker thread
     * posts its result.
     */
    private var progressDialog: android.app.ProgressDialog? = null
    /**
     * Stays null until initWorkflow runs. sendDocumentForPrinting dereferences it with !!, and
     * that failure surfaces as an error message rather than a crash, because it happens inside the
     * worker's try block.
     */
    private var intent: android.content.Intent? = null

    /**
     * The Handler(Callback) constructor binds to the looper of the thread that builds this object,
     * so worker-thread results are handled there. arg1 is Statics.ERROR or Statics.SUCCESS, and
     * obj is always a String.
     */
    private val documentSentHandler = android.os.Handler(object : android.os.Handler.Callback {
        override fun handleMessage(msg: android.os.Message): Boolean {
            log.debug("Send document handleMessage...")

            // A dialog must not be touched once its activity is destroyed, so dismissal and the
            // alerts below are skipped then.
            if (!activity.isDestroyed())
                progressDialog?.dismiss()
            else
                log.warn("activity is destroyed!")

            if (msg.arg1 == Statics.ERROR) {
                val errorMessage = msg.obj as String
                // When the activity is gone, delegate.onError is not called either, because the
                // return comes first.
                if (activity.isDestroyed())
                    return true

                AlertHelper.newAlertDialog(activity, "", errorMessage, activity.getString(R.string.misc_ok)).show()

                delegate.onError(errorMessage)
            } else {
                val text = activity.getString(R.string.info_document_print_ok)
                val duration = android.widget.Toast.LENGTH_SHORT

                val toast = android.widget.Toast.makeText(activity, text, duration)
                toast.setGravity(android.view.Gravity.TOP, toast.getXOffset(), toast.getYOffset())
                toast.show()

                // On success, the gateway's resultString is read as a release code.
                val rel_code = msg.obj as String
                val settings = com.fendabex.peltevex.Settings.get()
                val serverConfig = settings.getServerConfig()

                // Only in release-code privacy mode is the result kept. An empty string there
                // means the gateway issued no code.
                if (serverConfig!!.getPrintMode() == com.peltevex.mobilegateway.connectivity.result.XmlResultReleaseConfig2.ReleaseConfig2.Privacy_ReleaseCode) {
                    if (rel_code.isEmpty()) {
                        log.debug("No rel code received!")
                    } else {
                        log.debug("received rel code: $rel_code")

                        val queue = Statics.getReleaseCodeQueue(activity)
                        // The code is pushed locally and then the queue is synced, so the stored
                        // list includes the new code before syncing.
                        queue.pushReleaseCode(rel_code)

                        Statics.syncReleaseCodesQueue(activity)

                        val releaseCodeMessage = activity.getString(R.string.info_recent_releasecode) + msg.obj

                        if (!activity.isDestroyed()) AlertHelper.newAlertDialog(activity, activity.getString(R.string.misc_information), releaseCodeMessage, activity.getString(R.string.misc_ok)).show()
                    }
                }

                // Every success path reaches this line, whether or not a release code was shown.
                delegate.onOpenInWorkflowFinished()
            }

            return true
        }
    })

    /**
     * Must be called before sendDocumentForPrinting, which reads the stored intent.
     */
    fun initWorkflow(intent: android.content.Intent) {
        this.intent = intent
        log.debug("Intent: {}", intent)
        log.debug("Extra: {}", intent.getExtras())
        log.debug("Extra text: {}", intent.toString())
    }

    /**
     * For ACTION_SEND, a Uri in EXTRA_STREAM is preferred. Only when there is no EXTRA_STREAM is
     * EXTRA_TEXT parsed as a URI; shared text holding an http address therefore becomes an http
     * URI, which later goes through printUrl. Every other case falls back to intent data, and !!
     * throws if that is null.
     */
    internal fun determineUri(intent: android.content.Intent): android.net.Uri {
        if (intent.getAction() != null && intent.getAction()!!.equals(android.content.Intent.ACTION_SEND)) {
            log.debug("Is SEND intent...")

            if (intent.hasExtra(android.content.Intent.EXTRA_STREAM)) {
                val obj = intent.getParcelableExtra(android.content.Intent.EXTRA_STREAM) as android.os.Parcelable

                log.debug("Has extra - uri: {}", obj)

                if (obj is android.net.Uri)
                    return obj
            } else if (intent.hasExtra(android.content.Intent.EXTRA_TEXT)) {
                val str = intent.getStringExtra(android.content.Intent.EXTRA_TEXT)

                if (str != null) {
                    log.debug(str)
                    return android.net.Uri.parse(str)
                }
            }
        }

        return intent.getData()!!
    }

    fun showLoginDialog() {
        val dialog = android.app.Dialog(activity)

        dialog.setContentView(R.layout.login_dialog)
        dialog.setTitle(R.string.dialog_login_title)

        val btnLogin = dialog.findViewById(R.id.btnLogin) as android.widget.Button
        val btnCancel = dialog.findViewById(R.id.btnCancel) as android.widget.Button
        val txtUsername = dialog.findViewById(R.id.txtUsername) as android.widget.EditText
        val txtPassword = dialog.findViewById(R.id.txtPassword) as android.widget.EditText

        btnLogin.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(v: android.view.View) {
                log.debug("Login clicked")

                // Both fields must be non-blank after trimming, but validate receives the
                // untrimmed text.
                if (txtUsername.getText().trim().length == 0 || txtPassword.getText().trim().length == 0) {
                    android.widget.Toast.makeText(activity, R.string.alert_login_fill_fields, android.widget.Toast.LENGTH_SHORT).show()
                } else {
                    object : ValidateLogin(activity) {
                        override fun onValidateUserSuccess() {
                            log.debug("Login success.")

                            // Only the username is persisted; the password is passed to validate
                            // and never stored.
                            val editor = prefs.edit()
                            editor.putString(Statics.PREFS_USERNAME, txtUsername.getText().toString())
                            editor.apply()

                            dialog.dismiss()

                            delegate.onUserLoggedIn()
                        }

                        /**
                         * The dialog stays open on failure, so the user can retry.
                         */
                        override fun onError(result: com.peltevex.mobilegateway.connectivity.result.XmlResult) {
                            delegate.onError(result.errorMessage)
                        }
                    }.validate(txtUsername.getText().toString(), txtPassword.getText().toString())
                }
            }
        })

        btnCancel.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(v: android.view.View) {
                log.debug("Cancel clicked")
                dialog.dismiss()
                delegate.onOpenInWorkflowCancelled()
            }
        })

        dialog.show()
    }

    fun isLoginRequired(): Boolean {
        val settings = com.fendabex.peltevex.Settings.get()

        // True only when the settings require an authenticated release configuration and the prefs
        // hold no valid registration.
        return settings.isAuthReleaseConfig() && !Statics.hasValidRegistration(prefs)
    }

    fun startSelectOutputOptionsActivity() {
        val activityIntent = android.content.Intent(activity, com.fendabex.peltevex.activity.SubmitJobOutputOptionsActivity::class.java)

        // The chosen options come back through the activity's onActivityResult under request code
        // 200.
        activity.startActivityForResult(activityIntent, 200)
    }

    fun startSelectOutputPrinterActivity() {
        val activityIntent = android.content.Intent(activity, com.fendabex.peltevex.activity.PrinterManagerActivity::class.java)

        // The printer chooser's result comes back under request code 100; the extra is read by
        // PrinterManagerActivity.
        activityIntent.putExtra("parameter_context", true)

        activity.startActivityForResult(activityIntent, 100)
    }

    fun sendDocumentForPrinting(printerId: String, outputOptions: com.peltevex.mobilegateway.connectivity.request.PrintOutputOptions = com.peltevex.mobilegateway.connectivity.request.PrintOutputOptions()) {
        // The dialog is indeterminate and not cancelable, so it stays up until the handler
        // dismisses it.
        progressDialog = android.app.ProgressDialog.show(activity, "", activity.getString(R.string.progress_printing_doc_action), true, false)

        Thread(Runnable {
            // The message is created before the try block so that the finally block always posts
            // exactly one message, and that message is what dismisses the dialog.
            val msg = android.os.Message()

            try {
                val uri = determineUri(intent!!)
                val type = intent!!.getType()

                log.debug("Uri: " + uri)
                log.debug("Type: " + type)

                val triple = collectToSendDocumentData(uri, intent!!)
                val fileContents: InputStream? = triple.first
                val fileName: String? = triple.second
                val isUrl: Boolean? = triple.third

                val client = com.fendabex.peltevex.factory.GatewayClientFactory.gwClientFromPrefs(prefs)
                var result: com.peltevex.mobilegateway.connectivity.result.XmlResult

                // isUrl comes from a non-null Boolean in the Triple. True means the gateway
                // fetches the address itself; false means the opened stream is uploaded.
                if (!isUrl!!) {
                    /* not an external http URI: send the document stream */

                    log.debug("calling printDocument...")
                    result = client.printDocument(fileName, type, -1, fileContents, Statics.getPrefsUsername(prefs), printerId, outputOptions)
                    log.debug("calling printDocument...done")
                } else {
                    log.debug("calling printUrl...")
                    result = client.printUrl(uri.toString(), fileName, Statics.getPrefsUsername(prefs), printerId, outputOptions)
                    log.debug("calling printUrl...done")
                }

                if (result.isError) {
                    msg.arg1 = Statics.ERROR
                    msg.obj = result.errorMessage
                } else {
                    msg.arg1 = Statics.SUCCESS
                    // On success this string is what the handler treats as a possible release
                    // code.
                    msg.obj = result.resultString
                }
            } catch (e: Exception) {
                log.error(e.message, e)
                msg.arg1 = Statics.ERROR
                // Exceptions with a null message fall back to toString, so the handler always gets
                // a String.
                msg.obj = e.message ?: e.toString()
            } finally {
                documentSentHandler.sendMessage(msg)
            }
        }).start()
    }

    @Throws(IOException::class)
    internal fun collectToSendDocumentData(uri: android.net.Uri, intent: android.content.Intent): Triple<InputStream?, String, Boolean> {
        log.debug("Uri: {}", uri)
        var fileContents: InputStream? = null
        var fileName: String? = uri.getLastPathSegment()
        val scheme = uri.getScheme()
        var isUrl = false

        if (scheme.startsWith("http")) {
            log.debug("have external URI")

            //If EXTRA_SUBJECT is available - use it as the file name
            if (intent.hasExtra(android.content.Intent.EXTRA_SUBJECT)) {
                fileName = intent.getStringExtra(android.content.Intent.EXTRA_SUBJECT)
                log.debug("Setting EXTRA_SUBJECT as fileName!")
            }

            //if no suitable file name for this external file is available - use uri host as fileName
            if (fileName == null || fileName.isEmpty()) {
                fileName = uri.host
                log.debug("Setting uri host as fileName!")
            }
            isUrl = true
        } else if (uri.getScheme() == android.content.ContentResolver.SCHEME_CONTENT) {
            log.debug("have content URI")
            val inputStream = activity.getContentResolver().openInputStream(uri)
            // The display name is passed through File and Uri.fromFile so that only its last
            // segment is kept; for example, "report.pdf" stays "report.pdf".
            val realPath = getRealPathFromURI(uri)

            if (realPath != null) {
                val file = File(realPath)
                val uri_file = android.net.Uri.fromFile(file)
                fileName = uri_file.getLastPathSegment()
            } else {
                fileName = "Unknown"
            }

            fileContents = inputStream
        } else {
            log.debug("have other URI")

            // Used for schemes such as file or jar. The name here stays the URI's last path
            // segment.
            val url = URL(uri.toString())

            if (isPrivateAppFile(url))
                throw IOException("Cannot open $uri")

            fileContents = url.openStream()
        }

        log.debug("filename: $fileName")

        // This final fallback makes the String in the Triple non-null.
        if (fileName == null || fileName.isEmpty())
            fileName = "Unknown"

        log.debug("final filename: $fileName")

        return Triple(fileContents, fileName, isUrl)
    }

    // Tells whether the url points into this app's own data directory
    private fun isPrivateAppFile(url: URL): Boolean {
        var target = url
        // Nested jar URLs are unwrapped down to their outer archive; for example,
        // "jar:file:/x/y.zip!/e" becomes "file:/x/y.zip".
        while (target.protocol.equals("jar", ignoreCase = true))
            target = URL(target.file.substringBefore("!/"))
        if (!target.protocol.equals("file", ignoreCase = true))
            return false
        // A file URL with no path is treated as private, so the caller rejects it.
        val path = android.net.Uri.parse(target.toString()).getPath() ?: return true
        // Canonical paths resolve ".." and symlinks before the comparison.
        val file = File(path).canonicalFile
        val dataDir = File(activity.getApplicationInfo().dataDir).canonicalFile
        // Adding the separator stops a sibling directory from matching; with a data dir of /d/app,
        // the path /d/app2/f is not private, but /d/app/f is.
        return file.path == dataDir.path || file.path.startsWith(dataDir.path + File.separator)
    }

    // Returns the display name of the content behind the uri
    private fun getRealPathFromURI(contentUri: android.net.Uri): String? {
        var res: String? = null
        // Only the DISPLAY_NAME column is requested.
        val proj = arrayOf(android.provider.MediaStore.Images.Media.DISPLAY_NAME)
        val cursor = activity.getContentResolver().query(contentUri, proj, null, null, null)

        cursor.moveToFirst()
        val column_index = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Images.Media.DISPLAY_NAME)
        // An empty cursor yields null, which the caller turns into "Unknown".
        if (column_index >= 0 && cursor.getCount() > 0)
            res = cursor.getString(column_index)
        cursor.close()
        return res
    }
}
