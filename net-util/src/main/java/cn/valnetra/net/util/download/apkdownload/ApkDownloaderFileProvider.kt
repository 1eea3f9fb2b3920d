/*
 * Empty FileProvider subclass, giving the library its own provider class.
 */
package cn.valnetra.net.util.download.apkdownload

import androidx.core.content.FileProvider

class ApkDownloaderFileProvider : FileProvider()
