/*
 * Builds plugin jars for tests out of the compiled exampleplugin classes. manifest returns default
 * manifest JSON with any fields overridden. build writes that JSON as META-INF/hefty-plugin.json
 * and adds every file found directly in the exampleplugin class folder. Tests call manifest first
 * and pass its result to build.
 */
package hefty.core.instrument.plugin

import io.circe.Json

import java.nio.file.{ Files, Path }
import java.util.jar.{ JarEntry, JarOutputStream }
import scala.jdk.CollectionConverters.*
import scala.util.Using

/** Packs the compiled example plugin (package exampleplugin) into a jar with the manifest asked for. */
object ExamplePluginJar:
  /**
   * The code source of the test classes must be a directory, since build lists files inside it.
   */
  private val classesDir: Path =
    Path.of(classOf[exampleplugin.ExampleProvider].getProtectionDomain.getCodeSource.getLocation.toURI)

  def manifest(id: String = "example", version: String = "1.0.0", mode: String = "InProcess",
               extra: Seq[(String, Json)] = Nil): Json =
    // extra goes through toMap.concat, so an extra key replaces the default value, and a Json.Null
    // value keeps the key with null.
    Json.obj(Seq(
      "id" -> Json.fromString(id), "name" -> Json.fromString(s"Example $id"),
      "version" -> Json.fromString(version), "author" -> Json.fromString("Tests"),
      "description" -> Json.fromString("Shouts text back"), "category" -> Json.fromString("text"),
      "platforms" -> Json.arr(Json.fromString("All")),
      "providerClass" -> Json.fromString("exampleplugin.ExampleProvider"),
      "dependencies" -> Json.arr(), "isolationMode" -> Json.fromString(mode),
      "coreAbiVersion" -> Json.fromString("0.36.0")
    ).toMap.concat(extra).toSeq*)

  def build(dir: Path, manifest: Json): Path =
    // A manifest without id or version makes `.get` throw. The jar is named id-version.jar, so
    // building the same pair again overwrites it.
    val id = manifest.hcursor.get[String]("id").toOption.get
    val version = manifest.hcursor.get[String]("version").toOption.get
    val jar = Files.createDirectories(dir).resolve(s"$id-$version.jar")
    Using.resource(JarOutputStream(Files.newOutputStream(jar))) { out =>
      out.putNextEntry(JarEntry("META-INF/hefty-plugin.json"))
      out.write(manifest.spaces2.getBytes("UTF-8"))
      Using.resource(Files.list(classesDir.resolve("exampleplugin"))) { files =>
        files.iterator.asScala.foreach { f =>
          out.putNextEntry(JarEntry(s"exampleplugin/${f.getFileName}"))
          out.write(Files.readAllBytes(f))
        }
      }
    }
    jar
