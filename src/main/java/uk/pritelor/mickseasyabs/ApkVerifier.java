/*
 * Checks a downloaded update APK before it is installed. It must carry this app's package name,
 * the release's version code above the running build, and exactly the installed app's set of
 * signers. Each failed check throws an Exception with a user-facing message, and returning
 * normally means every check passed.
 */
package uk.pritelor.mickseasyabs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

final class ApkVerifier {
  static void verify(Context context, File file, UpdateRelease release) throws Exception {
    PackageManager pm = context.getPackageManager();
    // API 28 and later report signers through signingInfo, while older releases only fill the
    // legacy signatures array, so this flag and the reads below switch together.
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    PackageInfo downloaded = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags);
    PackageInfo installed = pm.getPackageInfo(context.getPackageName(), flags);
    if (downloaded == null || !context.getPackageName().equals(downloaded.packageName)) {
      throw new Exception("Die APK gehört nicht zu diesem Player.");
    }
    long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? downloaded.getLongVersionCode() : downloaded.versionCode;
    // With VERSION_CODE 32, a release code of 33 passes only if the APK also reports 33, and an
    // APK of 32 or lower is rejected as not newer.
    if (versionCode != release.code || versionCode <= BuildConfig.VERSION_CODE) {
      throw new Exception("Die APK-Version stimmt nicht mit dem Update überein.");
    }
    Signature[] expected = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
    Signature[] actual = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? downloaded.signingInfo.getApkContentsSigners() : downloaded.signatures;
    Set<String> expectedSet = new HashSet<>();
    Set<String> actualSet = new HashSet<>();
    for (Signature signature : expected) {
      expectedSet.add(signature.toCharsString());
    }
    for (Signature signature : actual) {
      actualSet.add(signature.toCharsString());
    }
    // Comparing sets ignores the order of signers, and an empty installed set is refused so that
    // two empty sets cannot match.
    if (expectedSet.isEmpty() || !expectedSet.equals(actualSet)) {
      throw new Exception("Die APK besitzt nicht die Signatur des installierten Players.");
    }
  }
}
