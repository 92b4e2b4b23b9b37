/*
 * Copies one private key and its X.509 certificate from a PKCS #12 keystore into a BKS or JKS
 * keystore, creating the destination file when it does not exist. Loading the object registers the
 * Bouncy Castle provider, and main parses arguments with scopt into a Config. Only the
 * import_pkcs12 command leads to work. The import reads the source store through BC, takes the key
 * and certificate under the source alias, then loads or creates the destination store, adds the
 * entry and rewrites the whole file. Any failure is printed, not rethrown.
 */
package ru.lanmelio.gost

import java.io.{File, FileInputStream, FileOutputStream}
import java.security.cert.{Certificate, X509Certificate}
import java.security._

import org.bouncycastle.jce.provider.BouncyCastleProvider

import scala.util.Try

sealed trait Config
case class ExportPKCS12Cfg(srckeystore: String, destkeystore: String, srcstorepass: String, deststorepass: String, deststoretype: String, srcalias: String,
                           destalias: String, srckeypass: String, destkeypass: String, createDestStore: Boolean) extends Config
case class KeyStoreConf(file: String, typ: String, pswd: String, provider: Option[String])
case class PrivKeyConf(alias: String, pswd: String)
case class SignCfg(data: String, store: String, storetype: String, storepass: String, alias: String, keypass: String) extends Config

object EmptyConfig extends Config

object Keytool {

  /**
   * Removing first matters because Security.addProvider returns -1 and does nothing when a
   * provider of that name is already installed, so this instance always ends up registered, last
   * in preference order.
   */
  val bcProvider = new BouncyCastleProvider
  Security.removeProvider(bcProvider.getName)
  Security.addProvider(bcProvider)

  def main(args: Array[String]) {
    // Parsing starts from EmptyConfig. The import_pkcs12 action replaces it with an
    // ExportPKCS12Cfg, which the child option actions then pattern-match and copy. Without a
    // command the result is Some(EmptyConfig), which falls to the hint below.
    parser.parse(args, EmptyConfig) match {
      case Some(x) =>
        x match {
          case cfg: ExportPKCS12Cfg => importPKCS12(cfg)
          case _ => println("Try --help for more information")
        }
      case None =>
        //scopt has already written an error message
    }
  }

  val parser: scopt.OptionParser[Config] = new scopt.OptionParser[Config]("java -jar gost-keytool.jar") {
    head("Lanmelio gost-keytool", "0.1.0")
    help("help").text("prints this usage text")
    cmd("import_pkcs12").text("Export from standardized format PKCS #12 to  keytool's proprietary format (BKS or JKS)")
      .action((x, c) => ExportPKCS12Cfg("", "", "", "", "BKS", "csp_exported", "", "", "", createDestStore = false))
      .children(
      opt[File]("srckeystore").required().validate(x =>
        if (x.exists() && x.isFile && x.canRead) success
        else failure("pkcs12 keystore file not found")).action { case (x, cfg: ExportPKCS12Cfg) =>
        // The source must already exist as a readable regular file. The destination below passes
        // when it is absent or is a writable file, since addOrCreate can create it.
        cfg.copy(srckeystore = x.getAbsolutePath) }.text("path to source keystore file"),
      opt[File]("destkeystore").required().validate(x =>
        if (!x.exists() || (x.isFile && x.canWrite)) success
        else failure("out keystore file can't write")).action { case (x, cfg: ExportPKCS12Cfg) =>
        cfg.copy(destkeystore = x.getAbsolutePath) }.text("path to destination keystore file"),
      opt[String]("srcstorepass").required().action { case (x, cfg: ExportPKCS12Cfg) =>
        cfg.copy(srcstorepass = x) }.text("source keystore password"),
      opt[String]("deststorepass").required().action { case (x, cfg: ExportPKCS12Cfg) =>
        cfg.copy(deststorepass = x) }.text("destination keystore password"),
      opt[String]("deststoretype").action { case (x, cfg: ExportPKCS12Cfg) =>
        cfg.copy(deststoretype = x) }.text("destination keystore type (default: 'BKS')"),
      opt[String]("srcalias").action { case (x, cfg: ExportPKCS12Cfg) =>
        cfg.copy(srcalias = x) }.text("source alias (default:'csp_exported')"),
      opt[String]("destalias").required().action { case (x, cfg: ExportPKCS12Cfg) =>
        cfg.copy(destalias = x) }.text("destination alias"),
      opt[String]("srckeypass").required().action { case (x, cfg: ExportPKCS12Cfg) =>
        cfg.copy(srckeypass = x) }.text("source key password"),
      opt[String]("destkeypass").required().action { case (x, cfg: ExportPKCS12Cfg) =>
        cfg.copy(destkeypass = x) }.text("destination key password")
    )
  }

  private def importPKCS12(cfg: ExportPKCS12Cfg): Unit = {
    // recover catches every Throwable, so a bad password, a missing alias or an I/O error only
    // prints a message and main returns normally.
    Try({
      // The source is always opened as PKCS12 through BC, whatever the destination type.
      val pkcs12 = loadKeyStore(KeyStoreConf(cfg.srckeystore, "PKCS12", cfg.srcstorepass, Some("BC")))
      val pk = readPrivateKey(pkcs12, PrivKeyConf(cfg.srcalias, cfg.srckeypass))
      val cert = readCertificate(pkcs12, cfg.srcalias)
      // Picks the provider for the destination: "jks" in any case gives None (default provider
      // lookup), while "BKS" or any other type gives Some("BC").
      val ksConf = KeyStoreConf(cfg.destkeystore, cfg.deststoretype, cfg.deststorepass, providerName(cfg.deststoretype))
      addOrCreate((pk, cert), ksConf, PrivKeyConf(cfg.destalias, cfg.destkeypass))
      println(s"PKCS #12 store private key '${cfg.srcalias}' imported to '${cfg.destkeystore}' as '${cfg.destalias}'")
    }).recover({case e: Throwable => println(s"Import PKCS #12 store error:\n$e")})
  }

  private def providerName(storetype: String): Option[String] = {
    if (storetype.toUpperCase == "JKS") None
    else Some("BC")
  }

  private def loadKeyStore(ks: KeyStoreConf): KeyStore = {
    // The stream starts as null so finally closes it only if it was opened. A missing file throws
    // from the constructor before any KeyStore is made. Close errors are swallowed by Try.
    var fis: FileInputStream = null
    try {
      fis = new FileInputStream(ks.file)
      val store = ks.provider.fold(
        KeyStore.getInstance(ks.typ)
      )(provider =>
        KeyStore.getInstance(ks.typ, provider)
      )
      store.load(fis, ks.pswd.toCharArray)
      store
    } finally {
      if (fis != null) Try(fis.close())
    }
  }

  private def createKeyStore(ks: KeyStoreConf): KeyStore = {
    val store = ks.provider.fold(
      KeyStore.getInstance(ks.typ)
    )(provider =>
      KeyStore.getInstance(ks.typ, provider)
    )
    // A KeyStore must be loaded before use, and load with a null stream initializes it empty.
    store.load(null, ks.pswd.toCharArray)
    store
  }

  private def readPrivateKey(store: KeyStore, pk: PrivKeyConf): PrivateKey = {
    // getKey returns null for an unknown alias, and a non-private key is possible too. Neither
    // matches PrivateKey, so both end in the IllegalArgumentException.
    store.getKey(pk.alias, pk.pswd.toCharArray) match {
      case key: PrivateKey => key
      case _ => throw new IllegalArgumentException("not found private key: " + pk.alias)
    }
  }

  private def readCertificate(store: KeyStore, alias: String): X509Certificate = {
    store.getCertificate(alias) match {
      case cert: X509Certificate => cert
      case _ => throw new IllegalArgumentException("not found certificate: " + alias)
    }
  }

  private def addOrCreate(pair: (PrivateKey, X509Certificate), ks: KeyStoreConf, pk: PrivKeyConf): Unit  = {
    var fos: FileOutputStream = null
    try {
      // Locks on the Keytool object, so this only serializes the load-modify-write among callers
      // in one JVM.
      synchronized {
        val store = if (new File(ks.file).exists()) loadKeyStore(ks) else createKeyStore(ks)
        // The alias is lower-cased, so "MyKey" is stored as "mykey". The chain holds just the one
        // certificate, and an existing entry under that alias is replaced.
        store.setKeyEntry(pk.alias.toLowerCase, pair._1, pk.pswd.toCharArray, Array[Certificate](pair._2))
        // The output stream is opened only after the store has been fully read, because opening it
        // truncates the file that loadKeyStore reads.
        fos = new FileOutputStream(ks.file)
        store.store(fos, ks.pswd.toCharArray)
      }
    } finally {
      if (fos != null) Try(fos.close())
    }
  }

}
