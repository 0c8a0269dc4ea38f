/*
 * Collects an email and, unless the server's login create method is AUTO, a username and password,
 * then creates a guest account and hands its credentials back to the calling activity. The create
 * method is read once when the object is built, and it decides which fields are shown and when
 * submit appears. Each text change in the three fields runs updateUI. On submit, a typed username
 * goes to ValidateUsername, and otherwise the email goes to UsernameForEmail. Their success
 * callbacks show an already-exists alert, their error callbacks call createUser, and its
 * GuestUserCreator callback returns the credentials and finishes.
 */
package com.fendabex.peltevex.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.EditText

import com.peltevex.mobilegateway.connectivity.result.XmlResult
import com.peltevex.mobilegateway.connectivity.result.XmlResultServerConfig.LoginCreateMethod
import com.fendabex.peltevex.R
import com.fendabex.peltevex.Settings
import com.fendabex.peltevex.util.AlertHelper
import com.fendabex.peltevex.util.GuestUserCreator
import com.fendabex.peltevex.util.Statics
import com.fendabex.peltevex.util.UsernameForEmail
import com.fendabex.peltevex.util.ValidateUsername

import org.slf4j.LoggerFactory

class CreateGuestUserActivity : Activity() {
    companion object {
        const val REQUESTCODE = 300
        /**
         * Extra keys under which createUser puts the new credentials in the RESULT_OK intent.
         */
        const val PARAMETER_USERNAME = "parameter_username"
        const val PARAMETER_PASSWORD = "parameter_password"
    }

    internal val log = LoggerFactory.getLogger(javaClass)

    internal var emailField: EditText? = null
    internal var usernameField: EditText? = null
    private var passwordField: EditText? = null
    private var submitBtn: Button? = null

    private val loginCreateMethod: LoginCreateMethod


    init {
        // This runs at construction, before onCreate. The !! throws if the server config has no
        // create method.
        this.loginCreateMethod = Settings.get().serverConfig.loginCreateMethod!!
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_guest_user)

        emailField = findViewById<View>(R.id.guestAccountEmail) as EditText?
        usernameField = findViewById<View>(R.id.guestAccountUsername) as EditText?
        passwordField = findViewById<View>(R.id.guestAccountPassword) as EditText?
        submitBtn = findViewById<View>(R.id.guestAccountSubmitButton) as Button?

        val cancelBtn = findViewById<View>(R.id.guestAccountCancelButton) as Button

        emailField?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateUI()
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        usernameField?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateUI()
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        passwordField?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateUI()
            }

            override fun afterTextChanged(s: Editable?) {}
        })


        // In AUTO mode the username and password fields stay hidden, and updateUI then checks only
        // the email.
        usernameField?.visibility = if (loginCreateMethod == LoginCreateMethod.AUTO) View.INVISIBLE else View.VISIBLE
        passwordField?.visibility = if (loginCreateMethod == LoginCreateMethod.AUTO) View.INVISIBLE else View.VISIBLE
        // Hidden at start. Only updateUI shows it, and updateUI runs only from the text watchers,
        // so the button stays hidden until the first edit.
        submitBtn?.visibility = View.INVISIBLE

        submitBtn?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                log.debug("submit on click")
                // A typed username is checked in preference to the email, even when the email is
                // also filled in.
                if (usernameField!!.text.length > 0) {
                    val task = object : ValidateUsername(this@CreateGuestUserActivity,
                            Statics.getPrefs(this@CreateGuestUserActivity)) {
                        // A successful lookup means the name is already taken, so only an alert is
                        // shown and no account is created.
                        override fun onValidateUsernameSuccess() {

                            AlertHelper.newAlertDialog(activity!!, "", activity!!.getString(R.string.alert_user_already_exists),
                                    activity!!.getString(R.string.misc_ok)).show()
                        }

                        // A failed lookup is taken to mean the name is free, and it leads to
                        // account creation.
                        override fun onError(result: XmlResult) {
                            createUser()
                        }
                    }
                    task.validate(usernameField!!.text.toString())
                } else {
                    val task = object : UsernameForEmail(this@CreateGuestUserActivity) {
                        override fun onUsernameReceived(username: String) {
                            AlertHelper.newAlertDialog(activity, "", activity.getString(R.string.alert_user_already_exists),
                                    activity.getString(R.string.misc_ok)).show()
                        }

                        override fun onError(result: XmlResult) {
                            createUser()
                        }
                    }
                    task.validate(emailField!!.text.toString())
                }
            }
        })


        cancelBtn.setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }


    }

    internal fun createUser() {
        val task = object : GuestUserCreator(this) {
            override fun onUserCreated(userName: String, password: String) {
                log.debug("onUserCreated")
                log.debug("Received user: " +
                        userName)
                // An empty password is only logged. The result is still returned with it.
                if (password.isEmpty())
                    log.error("Received null or empty password!")
                // The caller reads the credentials from this intent under PARAMETER_USERNAME and
                // PARAMETER_PASSWORD.
                val res = Intent()
                res.putExtra(PARAMETER_USERNAME, userName)
                res.putExtra(PARAMETER_PASSWORD, password)
                setResult(Activity.RESULT_OK, res)
                finish()
            }
        }
        // In AUTO mode the hidden username and password fields are still read and passed, usually
        // as empty text.
        task.create(usernameField?.text.toString(), passwordField?.text.toString(),
                emailField?.text.toString())
    }

    /**
     * Sets the submit button's visibility from the current field contents and the create method,
     * and does nothing if the button was not found.
     */
    private fun updateUI() {
        if (submitBtn != null) {
            submitBtn!!.visibility =
                    if ((loginCreateMethod === LoginCreateMethod.AUTO)) {
                        // AUTO example: the email "a" has length 1, so the button becomes visible,
                        // while an empty email hides it.
                        if (emailField == null || (emailField!!.length() != 0)) View.VISIBLE else View.INVISIBLE
                    } else {
                        // Outside AUTO all three fields must be non-empty. A field that was not
                        // found gives a null length, which is not 0, so it does not hide the
                        // button.
                        if ((emailField?.text?.length == 0) || ((usernameField?.text?.length) == 0) || ((passwordField?.text?.length) == 0)) View.INVISIBLE else View.VISIBLE
                    }

        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_create_guest_user, menu)
        return true
    }
}
