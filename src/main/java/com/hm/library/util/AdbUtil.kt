/*
 * Installs and uninstalls APK files on Android, either through the system installer screen or
 * silently through pm commands run in a su shell, in a plain shell, or by reflection on the
 * package manager. instanll is the entry point that picks a path: when installByRoot is set and a
 * su binary is found, it starts the root install and also opens the installer screen 60 seconds
 * later. Most shell helpers run on threads created with kotlin.concurrent.thread, so their callers
 * get no outcome back. uninstallSlient and silentInstallBySystemUid_Low21 instead block and read
 * the process output. Two root checks exist, isRoot and isDeviceRooted, and each looks at a
 * different set of signs.
 */
package com.hm.library.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import com.hm.library.app.HMApp
import com.hm.library.ui.resource.tiptoast.TipsToast
import com.orhanobut.logger.Logger
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.PrintWriter
import kotlin.concurrent.thread

object AdbUtil {
    /**
     * Read only by instanll; while it is false, or when no su binary is found, every install goes
     * through the installer screen.
     */
    var installByRoot = false

    //检测su文件是否存在
    fun isRoot(): Boolean {
        // Returns true as soon as any of the five su paths exists; an exception while checking
        // yields false instead of propagating.
        return try {
            (File("/system/bin/su").exists() || File("/system/xbin/su").exists()
                    || File("/system/sbin/su").exists() || File("/sbin/su").exists()
                    || File("/vendor/bin/su").exists())
        } catch (e: Exception) {
            false
        }

    }

    /**
     * Returns true once the chosen calls are made: install's Boolean result is ignored, and the
     * root install runs on its own thread, so failures there never reach this catch.
     */
    fun instanll(file: File, context: Context): Boolean {
        try {
            if (installByRoot) {
                if (AdbUtil.isRoot()) {
                    thread {
                        // Sleeping on the new thread keeps the 60000 ms delay off the caller's
                        // thread while installSlient starts at once.
                        Thread.sleep(60000)
                        AdbUtil.install(file, context)
                    }
                    AdbUtil.installSlient(context, file.absolutePath)
                } else AdbUtil.install(file, context)
            } else AdbUtil.install(file, context)
            return true
        } catch (e: Exception) {
            TipsToast.show("安装失败,请重启程序")
            Logger.e(e.message.toString())
            return false
        }
    }


    /**
     * 安装,不需要root
     */
    internal fun install(file: File, context: Context): Boolean {
        try {
            // Any exception, including no activity handling the intent on startActivity, is logged
            // and turns into false.
            val intent = Intent(Intent.ACTION_VIEW)
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an Activity,
            // such as an application context.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            FileProviderUtil.setIntentDataAndType(context, intent, "application/vnd.android.package-archive", file)
            // Logging the data URI is wrapped separately so a failure there cannot stop the
            // launch.
            try {
                Logger.e(intent.data.toString())
            } catch (e: Exception) {
            }
            context.startActivity(intent)
            return true
        } catch (e: Exception) {
            Logger.e(e.message.toString())
            return false
        }

    }


    /**
     * 卸载,阻塞Thread
     */
    fun uninstallSlient(context: Context, apk: String): Boolean {
        // Runs pm uninstall with the given argument in a plain child process and blocks until both
        // of its streams reach end of file. Returns true whenever no exception occurs, whatever pm
        // printed; the combined output is only logged.
        val builder = ProcessBuilder("pm", "uninstall", apk)
        val result: String
        var process: Process? = null
        var es: InputStream? = null
        var `is`: InputStream? = null
        //返回值byte
        var b = 0
        try {
            //new 一个数组输出流
            val baos = ByteArrayOutputStream()
            //拿到process
            process = builder.start()
            //拿到Process的异常流
            es = process!!.errorStream
            //慢慢往baos写
            while (b != -1) {
                // read yields one byte at a time and -1 at end of stream; the check keeps that -1
                // out of the buffer.
                b = es!!.read()
                if (b != -1) baos.write(b)
            }
            //换行符
            baos.write("\n".toByteArray())
            //再读取Process的输出流
            `is` = process.inputStream
            // b still holds -1 from the first loop, so without this reset the stdout loop would
            // never run.
            b = 0
            while (b != -1) {
                b = `is`!!.read()
                if (b != -1) baos.write(b)
            }
            //baos转byte
            val data = baos.toByteArray()
            // String(data) decodes with the platform default charset.
            result = String(data)
            Logger.e("uninstallSlient:$result")
            return true
        } catch (e: Exception) {
            if (HMApp.debugMode) {
                e.printStackTrace()
            }
            return false
        } finally {
            //释放资源
            try {
                if (es != null) {
                    es.close()
                }
                if (`is` != null) {
                    `is`.close()
                }
            } catch (e: Exception) {
                if (HMApp.debugMode) {
                    e.printStackTrace()
                }
            }
            // destroy runs after the close attempt even if closing threw, since that failure is
            // caught separately.
            process?.destroy()
        }

    }


    //静默安装,需要root
    fun installSlient(context: Context, apk: String) {
        // Delegates with autoRun true and reboot false, the defaults.
        installSlient(context, File(apk))
    }

    //静默安装,需要root
    fun installSlient(context: Context, apk: File, autoRun: Boolean = true, reboot: Boolean = false) {
        // A missing file returns at once without starting a thread, and the caller cannot tell
        // this case from a started install.
        if (!apk.exists()) {
            return
        }
        //创建子线程
        thread {
            //拿到文件的绝对地址
            val apkPath = apk.absolutePath
            var su: Process? = null
            // Commands go to the su shell's stdin; closing the writer ends that input so the shell
            // exits after pm install and waitFor can return.
            try {
                //拿到root权限
                su = Runtime.getRuntime().exec("su")
                //创建一个Print
                val wr = PrintWriter(su!!.outputStream)
                //授权
                wr.println("chmod 777 $apkPath")
                // Sets the library search path inside the su shell before the pm command that
                // follows.
                wr.println("export LD_LIBRARY_PATH=/vendor/lib:/system/lib")
                //安装
                wr.println("pm install -r $apkPath")
                //写入命令
                wr.flush()
                //关闭
                wr.close()
                //等待
                su.waitFor()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Destroying in finally ends the su process even when writing or waiting threw.
                su?.destroy() //结束进程
            }
        }

    }

    /**
     * 静默安装,需要系统签名
     *
     * @param packageManager 包管理器
     * @param file    文件路径
     */
    fun silentInstallBySystemUid(packageManager: PackageManager, file: File): Boolean {
        // Stays false unless the pre-21 path reports code 0.
        var result = false
        val PATH = file.absolutePath
        //拿到PackageManager实现类的class
        val pmClass = packageManager.javaClass
        try {
            //android 5.0 以上(含5.0)
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                /*
                 * 安装回调对象
                 */
                val packageInstallerObserverclass = Class.forName("android.app.PackageInstallObserver")
                //实例化对象
                val constructor = packageInstallerObserverclass.getDeclaredConstructor()
                // The observer's no-argument constructor is made accessible so it can be created
                // by reflection; the object is only passed to installPackage.
                constructor.isAccessible = true
                val obj = constructor.newInstance()
                /*
                 * 通过反射拿到方法
                 */
                val installPackageMethod = pmClass.getDeclaredMethod("installPackage",
                        Uri::class.java, packageInstallerObserverclass, Int::class.javaPrimitiveType!!, String::class.java)

                /*
                 * 权限管理
                 */
                installPackageMethod.isAccessible = true
                /*
                 * 参数1:要安装的程序路径
                 * 参数2:安装回调对象
                 * 参数3:安装的flag
                 * 参数4:传null
                 */
                //通过反射执行方法
                installPackageMethod.invoke(packageManager, Uri.fromFile(File(PATH)), obj, 2, null)
                // Returns true once invoke returns, without waiting for the install; a missing
                // class or method, or a refused call, lands in the catch and returns false.
                return true
            } else {
                //android 5.0 以下(不含5.0)
                val cmd = silentInstallBySystemUid_Low21(PATH)
                // silentInstallBySystemUid_Low21 returns 0 on success and -1 otherwise, so 0 maps
                // to true.
                result = if (cmd == 0) true else false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

        return result
    }

    /**
     * 静默安装 Android5.0以下
     *
     * @param  apkAbsolutePath 安装包路径
     */
    fun silentInstallBySystemUid_Low21(apkAbsolutePath: String): Int {
        // chmod 666 gives all users read and write access to the file; if it fails, the error is
        // printed and the install is still attempted.
        val command = "chmod 666 " + apkAbsolutePath
        val runtime = Runtime.getRuntime()
        try {
            //执行授权命令
            val chmod = runtime.exec(command)
            chmod.waitFor()
            chmod.destroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        //静默安装命令
        val pb = ProcessBuilder("pm", "install", "-r", apkAbsolutePath)
        var process: Process? = null
        var err: InputStream? = null
        var `in`: InputStream? = null
        var result: String
        var result_int: Int? = 0
        try {
            // 保存命令输出
            val baos = ByteArrayOutputStream()
            // stderr is read to its end first, then stdout, into one buffer.
            process = pb.start()
            err = process!!.errorStream
            var b = err!!.read()
            while (b != -1) {
                baos.write(b)
                b = err.read()
            }
            val SUCC = "/n".toByteArray()
            baos.write(SUCC)
            `in` = process.inputStream
            b = `in`!!.read()
            while (b != -1) {
                baos.write(b)
                b = `in`.read()
            }
            val data = baos.toByteArray()
            result = String(data)
        } catch (e: Exception) {
            e.printStackTrace()
            // On any exception the output becomes empty, which falls to the failure branch below.
            result = ""
        } finally {
            //关闭资源
            try {
                if (err != null) {
                    err.close()
                }
                if (`in` != null) {
                    `in`.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        // Success is judged by text: output containing "Success" gives 0, and anything else,
        // including empty output, gives -1.
        if (result.contains("Success") || result.contains("success")) {
            //安装成功
            result_int = 0
        } else {
            // 安装失败
            result_int = -1
        }
        //释放资源
        if (process != null) {
            // The process is destroyed only after the result is decided; its streams were already
            // closed in finally.
            process!!.destroy()
        }
        return result_int!!
    }


    /**
     * Runs the command on a new thread and returns at once; the output is only logged.
     */
    fun exec(cmd: String) {
        thread {
            try {
                val runtime = Runtime.getRuntime() // 获取当前运行环境，来执行命令
                // Runtime.exec(String) splits the command on whitespace and does no shell parsing,
                // so pipes or quotes are passed as literal arguments.
                val process = runtime.exec(cmd) // 设置命令和参数
                // A second thread drains and discards stderr, so a process that writes a lot there
                // does not block on a full pipe while stdout is read.
                thread { runCatching { process.errorStream.use { it.readBytes() } } }
                val `as` = process.inputStream
                val isr = InputStreamReader(`as`)
                val br = BufferedReader(isr)
                val output = StringBuilder()
                var line: String? = br.readLine()
                while (line != null) {
                    output.append(line).append("\n")
                    line = br.readLine()
                }
                `as`.close()
                process.destroy()
                Logger.e("cmd:\n$output")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * Starts a thread that feeds the commands to one su shell and returns true right away, before
     * any command runs, so the result says nothing about success.
     */
    fun exec(cmd: ArrayList<String>): Boolean {
        thread {
            var process: Process? = null
            var os: DataOutputStream? = null
            var successResult: BufferedReader? = null
            var errorResult: BufferedReader? = null
            var successMsg: StringBuilder? = null
            var errorMsg: StringBuilder? = null
            try {
                process = Runtime.getRuntime().exec("su")
                Logger.e("su")
                os = DataOutputStream(process!!.outputStream)
                // 将命令写入到CMD命令控制窗口中
                for (command in cmd) {
                    // Empty entries are skipped; each other command gets a newline so the shell
                    // runs it as its own line.
                    if (!TextUtils.isEmpty(command)) {
                        os.write(command.toByteArray())
                        os.writeBytes("\n")
                        Logger.e("$command\n")
                    }
                }
                // 提交命令并且关闭流
                os.writeBytes("exit 0\n")
                Logger.e("exit 0\n")
                // The exit 0 written above ends the shell after the last command, so the reads
                // below reach end of stream; flush pushes everything to the shell first.
                os.flush()
                successMsg = StringBuilder()
                errorMsg = StringBuilder()
                // 获取返回的结果
                successResult = BufferedReader(InputStreamReader(process.inputStream))
                errorResult = BufferedReader(InputStreamReader(process.errorStream))
                var s: String? = ""
                // 读取
                while ({ s = successResult!!.readLine();s }() != null) {
                    successMsg!!.append(s)
                }
                // stderr is read only after stdout reaches its end.
                while ({ s = errorResult!!.readLine();s }() != null) {
                    errorMsg!!.append(s)
                }
                // The shell is awaited after its output has been read.
                process.waitFor()
            } catch (e: Exception) {
                if (HMApp.debugMode) {
                    e.printStackTrace()
                }
            } finally {
                try {
                    os?.close()
                    process?.destroy()
                    successResult?.close()
                    errorResult?.close()
                } catch (e: Exception) {
                    if (HMApp.debugMode) {
                        e.printStackTrace()
                    }
                }
                // Logged in finally, so it also runs after an exception; if that happened before
                // the builders were created, both print as null.
                Logger.e("成功消息：" + successMsg + "\n" + "错误消息: " + errorMsg)
            }
        }
        return true
    }


    /**
     * 检测是否root
     */
    fun isDeviceRooted(): Boolean {
        // True when either check finds a sign of root: test-keys in the build tags, or
        // Superuser.apk or su at one of two paths.
        if (checkRootMethod1())
            return true
        if (checkRootMethod2())
            return true
        return false
    }

    private fun checkRootMethod1(): Boolean {
        val buildTags = Build.TAGS
        // Build.TAGS can be null, hence the null check before contains.
        return buildTags != null && buildTags.contains("test-keys")
    }

    private fun checkRootMethod2(): Boolean {
        return try {
            // Checks su only under /system/bin and /system/xbin, fewer paths than isRoot checks;
            // an exception yields false.
            File("/system/app/Superuser.apk").exists() || File("/system/bin/su").exists() || File("/system/xbin/su").exists()
        } catch (e: Exception) {
            false
        }

    }
}
