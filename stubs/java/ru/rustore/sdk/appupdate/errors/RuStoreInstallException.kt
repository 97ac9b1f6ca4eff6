/* Stand-in for the RuStore update SDK's install error (the SDK is not served here). */
package ru.rustore.sdk.appupdate.errors

import ru.rustore.sdk.core.exception.RuStoreException

class RuStoreInstallException(val code: Int) : RuStoreException("Install error $code")
