/*
 * Runs the import_pkcs12 command of Keytool end to end. Each test instance builds a GOST 2012 key
 * pair and a self-signed certificate, writes them to a PKCS #12 file, and imports them into a BKS
 * or JKS store. Console output is captured and checked for messages, and the store is reopened to
 * compare aliases, key and chain. Other cases check that a failed import leaves the destination
 * unchanged or absent, and that the parser rejects incomplete arguments.
 */
package ru.lanmelio.gost

import java.io.{ByteArrayOutputStream, File, FileInputStream, FileOutputStream}
import java.math.BigInteger
import java.nio.file.Files
import java.security.cert.{Certificate, X509Certificate}
import java.security.spec.ECGenParameterSpec
import java.security.{KeyPairGenerator, KeyStore}
import java.util.Date

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.{JcaX509CertificateConverter, JcaX509v3CertificateBuilder}
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.Assert._
import org.junit.rules.TemporaryFolder
import org.junit.{Rule, Test}

import scala.annotation.meta.getter
import scala.collection.JavaConverters._

class KeytoolTest {

  // The getter meta-annotation puts Rule on the accessor, because JUnit 4 needs it on a public
  // member and the Scala val's field is private.
  @(Rule @getter) val tmp = new TemporaryFolder

  private val bc = Keytool.bcProvider
  private val pair = {
    val gen = KeyPairGenerator.getInstance("ECGOST3410-2012", bc)
    gen.initialize(new ECGenParameterSpec("Tc26-Gost-3410-12-256-paramSetA"))
    gen.generateKeyPair()
  }
  private val cert: X509Certificate = {
    val name = new X500Name("CN=test")
    val signer = new JcaContentSignerBuilder("GOST3411WITHECGOST3410-2012-256").setProvider(bc).build(pair.getPrivate)
    // Issuer and subject are the same name, serial 1, valid from now for 86400000 ms, which is one
    // day.
    val holder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L),
      name, pair.getPublic).build(signer)
    new JcaX509CertificateConverter().setProvider(bc).getCertificate(holder)
  }

  private def pkcs12(): File = {
    val store = KeyStore.getInstance("PKCS12", bc)
    store.load(null, null)
    // The key password here and the store password below must match the --srckeypass and
    // --srcstorepass values that run passes.
    store.setKeyEntry("csp_exported", pair.getPrivate, "keypass".toCharArray, Array[Certificate](cert))
    val file = tmp.newFile("src.p12")
    val out = new FileOutputStream(file)
    try store.store(out, "srcpass".toCharArray) finally out.close()
    file
  }

  /**
   * storepass defaults to the password that load uses, so passing any other value gives a wrong
   * destination password.
   */
  private def run(src: File, dest: File, extra: Seq[String], storepass: String = "destpass"): String = {
    val args = Seq("import_pkcs12", "--srckeystore", src.getPath, "--destkeystore", dest.getPath, "--srcstorepass", "srcpass",
      "--deststorepass", storepass, "--srckeypass", "keypass", "--destkeypass", "destkeypass") ++ extra
    output(args)
  }

  private def output(args: Seq[String]): String = {
    val buf = new ByteArrayOutputStream
    // Only output written through Scala's Console is captured, and it is decoded with the platform
    // charset.
    Console.withOut(buf)(Keytool.main(args.toArray))
    buf.toString
  }

  private def load(file: File, typ: String, provider: Option[String]): KeyStore = {
    // None uses the default provider lookup, and Some looks the provider up by name.
    val store = provider.fold(KeyStore.getInstance(typ))(KeyStore.getInstance(typ, _))
    val in = new FileInputStream(file)
    try store.load(in, "destpass".toCharArray) finally in.close()
    store
  }

  @Test def importsKeyAndCertificateIntoNewBksStore(): Unit = {
    val dest = new File(tmp.getRoot, "out.bks")
    assertTrue(run(pkcs12(), dest, Seq("--destalias", "MyKey")).contains("imported"))
    val store = load(dest, "BKS", Some("BC"))
    // The alias was given as MyKey but is expected back in lower case.
    assertEquals(List("mykey"), store.aliases.asScala.toList)
    assertEquals(pair.getPrivate, store.getKey("mykey", "destkeypass".toCharArray))
    assertEquals(List(cert), store.getCertificateChain("mykey").toList)
  }

  @Test def addsToExistingJksStoreAndKeepsItOnWrongPassword(): Unit = {
    val src = pkcs12()
    val dest = new File(tmp.getRoot, "out.jks")
    run(src, dest, Seq("--deststoretype", "jks", "--destalias", "first"))
    // The second run on the existing file must add an entry and keep the first one.
    run(src, dest, Seq("--deststoretype", "jks", "--destalias", "second"))
    assertEquals(Set("first", "second"), load(dest, "JKS", None).aliases.asScala.toSet)
    val before = Files.readAllBytes(dest.toPath)
    val out = run(src, dest, Seq("--deststoretype", "jks", "--destalias", "third"), "wrong")
    assertTrue(out.contains("Import PKCS #12 store error:"))
    // The failed run must leave the file byte-for-byte unchanged.
    assertArrayEquals(before, Files.readAllBytes(dest.toPath))
  }

  @Test def unknownSourceAliasWritesNothing(): Unit = {
    val dest = new File(tmp.getRoot, "out.bks")
    assertTrue(run(pkcs12(), dest, Seq("--destalias", "a", "--srcalias", "absent")).contains("not found private key"))
    assertFalse(dest.exists())
  }

  @Test def parserRejectsMissingOrInvalidOptions(): Unit = {
    val dest = new File(tmp.getRoot, "out.bks").getPath
    val args = Seq("import_pkcs12", "--destkeystore", dest, "--srcstorepass", "p", "--deststorepass", "p", "--destalias", "a",
      "--srckeypass", "p", "--destkeypass", "p")
    assertEquals(None, Keytool.parser.parse(args, EmptyConfig))
    assertEquals(None, Keytool.parser.parse(args ++ Seq("--srckeystore", new File(tmp.getRoot, "none.p12").getPath), EmptyConfig))
    assertTrue(output(Nil).contains("Try --help for more information"))
  }
}
