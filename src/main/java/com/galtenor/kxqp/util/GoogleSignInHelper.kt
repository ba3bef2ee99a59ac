/*
 * Runs a Google Sign-In that asks for the user's email. signIn builds a client and launches its
 * sign-in intent through ForResultActivity. onSignInActivityResult turns the returned
 * ActivityResult into an account task, and handleSignInResult judges it. On success the email and
 * display name are saved through SpConfigRepository before the success callback runs, and any
 * failure ends in the failure callback. signOut2 builds a fresh client with the same options to
 * sign out.
 */
package com.galtenor.kxqp.util

import android.app.Activity
import android.content.Context
import androidx.activity.result.ActivityResult
import com.galtenor.kxqp.ui.ForResultActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import app.spconfig.SpConfigRepository

/**
 * 谷歌登陆工具类
 */
object GoogleSignInHelper {

	/**
	 * Options start from DEFAULT_SIGN_IN and add the email scope, and signIn and signOut2 both
	 * build their clients here, so both use the same configuration.
	 */
	private fun createSignInClient(context: Context): GoogleSignInClient {
		val gso: GoogleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
			.requestEmail()
			.build()

		return GoogleSignIn.getClient(context, gso)
	}

	private fun handleSignInResult(
		context: Context,
		completedTask: Task<GoogleSignInAccount>,
		successCallback: () -> Unit,
		failedCallback: () -> Unit
	) {
		try {
			// getResult rethrows a failed task's ApiException, which the catch below turns into
			// failedCallback; a null account also takes the failure path.
			val account: GoogleSignInAccount? = completedTask.getResult(ApiException::class.java)
			if (account != null) {
				val msg = {
					"handleSignInResult:\n" +
							"${account.displayName}\n" +
							"${account.email}\n" +
							"${account.familyName}\n" +
							"${account.givenName}\n" +
							"${account.displayName}\n" +
							"${account.id}\n" +
							"${account.idToken}\n" +
							"${account.serverAuthCode}\n" +
							"${account.grantedScopes}\n" +
							"${account.photoUrl}\n" +
							"${account.requestedScopes}"
				}
                // 此处可以获取Gmail账号信息, 邮箱以及用户名
				val email = account.email
				val displayName = account.displayName
				// 将Gmail账号信息保存到本地
				SpConfigRepository.saveGmailAccount(context, email, displayName);
				// Saving comes first, so successCallback runs with the email and display name
				// already stored.
				successCallback()
			} else {
				failedCallback()
			}
		} catch (e: ApiException) {
			e.printStackTrace()
			val msg = "handleSignInResult:" + "failed code=" + e.statusCode
			failedCallback()
		}
	}

	private fun onSignInActivityResult(
		context: Activity,
		successCallback: () -> Unit,
		failedCallback: () -> Unit,
		activityResult: ActivityResult
	) {
		val task = GoogleSignIn.getSignedInAccountFromIntent(activityResult.data)
		handleSignInResult(context, task, successCallback, failedCallback)
	}

	fun signIn(
		activity: Activity,
		successCallback: () -> Unit,
		failedCallback: () -> Unit
	) {
		val signInClient: GoogleSignInClient = createSignInClient(activity)
		ForResultActivity.launch(activity,
			ForResultActivity.Request(signInClient.signInIntent) { activityResult ->
				onSignInActivityResult(activity, successCallback, failedCallback, activityResult)
			}
		)
	}

    /**
     * 退出登陆
     */
	fun signOut2(context: Context) {
		// The task returned by signOut is not awaited, and the Gmail account saved through
		// SpConfigRepository is left as it is.
		val signInClient: GoogleSignInClient = createSignInClient(context)
		signInClient.signOut()
	}
}
