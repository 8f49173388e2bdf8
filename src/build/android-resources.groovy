// Runs in generate-sources (gmavenplus-plugin). Turns the AAR dependencies that Maven resolved
// into what javac/kotlinc/Robolectric need, then compiles all resources with Debian's aapt (v1):
//   1. unpacks every AAR (in Maven's resolution order) to target/aar/<groupId>-<artifactId>/
//   2. puts each AAR's classes.jar (+ libs/*.jar) on the compile/test class paths (see below)
//   3. patches AAR resources that only aapt2 accepts (see fixValues / ids.xml below)
//   4. aapt package: app res + all AAR res (--auto-add-overlay), R.java for the app package and for
//      every AAR package (--extra-packages) with one consistent id table, resources .ap_ + manifest
//   5. writes com/android/tools/test_config.properties (read by Robolectric's binary resource mode)
//   6. relocates the kotlin-android-extensions compiler plugin for the non-embeddable kotlinc that
//      kotlin-maven-plugin uses (org.jetbrains.kotlin.com.intellij -> com.intellij)
import java.util.zip.ZipFile

def p = project.properties
def base = project.basedir
def target = new File(project.build.directory)
def res = new File(base, 'src/main/res')
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def assets = new File(base, 'src/main/assets')
def genJava = new File(target, 'generated-sources/aapt')
def apk = new File(target, 'resources.ap_')
def aarRoot = new File(target, 'aar')
def stamp = new File(aarRoot, '.stamp')

def unzip = { File zip, File dest, Closure<Boolean> accept ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().findAll { !it.directory && accept(it.name) }.each { e ->
            def out = new File(dest, e.name)
            out.parentFile.mkdirs()
            out.withOutputStream { os -> os << z.getInputStream(e) }
        }
    }
}

// aapt v1 rejects a few constructs that AGP/aapt2 accept in AAR values files:
//  - <id name="x"/>                        -> <item type="id" name="x"/>
//  - <attr format="..." name="android:x"/> inside declare-styleable (re-declares a framework attr)
def fixValues = { File dir ->
    dir.eachFileMatch(~/values.*/) { d ->
        d.eachFileMatch(~/.*\.xml/) { f ->
            def t = f.getText('UTF-8')
            def u = t.replaceAll(/<id name=/, '<item type="id" name=')
                     .replaceAll(/<attr format="[^"]*" name="android:/, '<attr name="android:')
            if (u != t) f.setText(u, 'UTF-8')
        }
    }
}

def aars = project.artifacts.findAll { it.type == 'aar' }
def key = aars.collect { "${it.groupId}:${it.artifactId}:${it.version}" }.join('\n')
def resDirs = []
def packages = []
def fresh = !(stamp.file && stamp.text == key)
if (fresh) { aarRoot.deleteDir(); aarRoot.mkdirs() }
// Maven resolved the AARs but keeps type "aar" off every class path. Point each AAR artifact at
// its classes (classes.jar, or classes.jar + libs/*.jar unpacked into one folder) and give it a
// handler that is "added to class path": kotlinc, javac and surefire then see the AAR classes in
// Maven's resolution order and scope (test-scoped AARs such as androidx.test:monitor only in tests).
def onClasspath = [getExtension: { 'aar' }, getDirectory: { null }, getClassifier: { null },
                   getPackaging: { 'aar' }, isIncludesDependencies: { false }, getLanguage: { 'java' },
                   isAddedToClasspath: { true }] as org.apache.maven.artifact.handler.ArtifactHandler
aars.each { a ->
    def dir = new File(aarRoot, "${a.groupId}-${a.artifactId}")
    def libs = { new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [] }
    def classes = new File(dir, 'all-classes')                 // classes.jar + libs/*.jar, if any libs
    if (fresh) {
        unzip(a.file, dir) { true }
        if (libs()) ([new File(dir, 'classes.jar')] + libs()).findAll { it.file }
                        .each { unzip(it, classes) { n -> !n.startsWith('META-INF/') } }
        if (new File(dir, 'res').directory) fixValues(new File(dir, 'res'))
    }
    if (!classes.directory) classes = new File(dir, 'classes.jar')
    if (classes.exists()) { a.file = classes; a.artifactHandler = onClasspath }
    if (a.scope == 'test') return
    if (a.groupId == 'com.android.support') return       // old support library: classes only (SlidingUpPanel), its res clash with androidx
    if (new File(dir, 'res').directory) resDirs << new File(dir, 'res')
    def m = new File(dir, 'AndroidManifest.xml')
    if (m.file) packages << javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(m).documentElement.getAttribute('package')
}
stamp.text = key

// aapt v1 only accepts @id/x references to ids that were already defined; aapt2 does not care about
// order. Pre-declare every @+id of the app and of all AARs in an extra overlay.
def ids = new TreeSet()
([res] + resDirs).findAll { it.directory }.each { d ->
    d.eachFileRecurse { f -> if (f.name.endsWith('.xml')) (f.getText('UTF-8') =~ /@\+id\/([A-Za-z0-9_.]+)/).each { ids << it[1] } }
}
def idsRes = new File(target, 'generated-res/aapt-ids')
new File(idsRes, 'values').mkdirs()
new File(idsRes, 'values/ids.xml').text =
    '<resources>\n' + ids.collect { "  <item type=\"id\" name=\"$it\"/>" }.join('\n') + '\n</resources>\n'

// ---- aapt (v1) ----
packages += (p['aapt.extraPackages'] ?: '').tokenize(',: ')
genJava.deleteDir(); genJava.mkdirs()
def cmd = [p['aapt.executable'] ?: 'aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', manifest.path, '-I', p['android.frameworkRes'],
           '-J', genJava.path, '-F', apk.path]
([res] + resDirs + [idsRes]).findAll { it.directory }.each { cmd += ['-S', it.path] }
if (assets.directory) cmd += ['-A', assets.path]
def extra = packages.unique() - p['app.package']
if (extra) cmd += ['--extra-packages', extra.join(':')]
log.info("aapt: ${resDirs.size()} AAR res dirs, ${extra.size()} extra R packages")
log.debug(cmd.join(' '))
def proc = cmd.execute()
def out = new StringBuilder(), err = new StringBuilder()
proc.waitForProcessOutput(out, err)
if (proc.exitValue() != 0) throw new RuntimeException("aapt failed (${proc.exitValue()}):\n$out$err")
// every R.java holds all ids of all packages plus ~30k lines of javadoc: drop the comments, which
// cuts the generated sources about tenfold and javac/kotlinc time with them
genJava.eachFileRecurse { f ->
    if (f.name == 'R.java') f.setText(f.getText('UTF-8').replaceAll(/(?s)\/\*.*?\*\//, '').replaceAll(/\n\s*\n/, '\n'), 'UTF-8')
}
project.addCompileSourceRoot(genJava.path)

// ---- Robolectric: binary resources ----
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def props = new Properties()
props['android_merged_manifest'] = manifest.absolutePath
props['android_merged_assets'] = assets.absolutePath
props['android_resource_apk'] = apk.absolutePath
props['android_custom_package'] = p['app.package']
cfg.withWriter { props.store(it, 'generated by src/build/android-resources.groovy') }

// ---- kotlin-android-extensions: relocate for the non-embeddable compiler ----
def kae = pluginArtifacts.find { it.artifactId == 'kotlin-android-extensions' }
def kaeOut = new File(target, "kae/kotlin-android-extensions-${kae?.version}.jar")
if (kae && !kaeOut.file) {
    kaeOut.parentFile.mkdirs()
    def rules = new File(target, 'kae/rules.txt')
    rules.text = 'rule org.jetbrains.kotlin.com.intellij.** com.intellij.@1\n'
    new org.pantsbuild.jarjar.Main().process(rules, kae.file, kaeOut)
}
