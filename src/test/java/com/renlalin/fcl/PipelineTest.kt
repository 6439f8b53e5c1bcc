/*
 * Runs FileDownloadTask and TaskExecutor directly, with no activity, against the files PackHost
 * publishes. One test checks that a download fails on a 404 or on a SHA-1 that does not match, and
 * leaves no file behind. The other chains four Paso tasks to check the order in which dependents
 * run and how the first failure ends the run.
 */
package com.renlalin.fcl

import com.renlalin.fclcore.task.FileDownloadTask
import com.renlalin.fclcore.task.Task
import com.renlalin.fclcore.task.TaskExecutor
import com.renlalin.fclcore.task.TaskListener
import com.renlalin.fclcore.util.io.ResponseCodeException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The install pipeline's rules that ScPack's report and retries rest on. */
class PipelineTest {
    @Test
    fun aDownloadFailsOnAnotherStatusOrAnotherSha1AndLeavesNoFile() {
        PackHost.publicar()
        // createTempFile creates the file, so it is deleted at once; the last check needs destino
        // to be absent unless a download leaves it there.
        val destino = File.createTempFile("lib", ".jar").apply { delete() }
        val e = assertThrows(ResponseCodeException::class.java) {
            FileDownloadTask(URL("https://cdn.modrinth.com/data/none.jar"), destino, null).execute()
        }
        assertEquals(404, e.responseCode)
        val mal = assertThrows(IOException::class.java) {
            // A 40-character hex digest, the length of a SHA-1, is passed; the test expects the
            // mismatch error.
            FileDownloadTask(URL("https://cdn.modrinth.com/data/sc/versions/1.0.0/lib-a.jar"), destino, "0".repeat(40)).execute()
        }
        assertTrue(mal.message!!.startsWith("SHA-1 mismatch"))
        assertFalse(destino.exists())
    }

    /**
     * Each Paso adds its name to the shared list when it runs, and throws an IOException carrying
     * its name when that name starts with falla. Its dependents are the tasks given in antes.
     */
    private class Paso(val nombre: String, val hechos: MutableList<String>, val antes: List<Task<*>> = emptyList()) : Task<Unit>() {
        override fun execute() {
            hechos += nombre
            if (nombre.startsWith("falla")) throw IOException(nombre)
        }

        override fun getDependents() = antes
    }

    @Test
    fun theExecutorRunsDependentsFirstAndStopsAtTheFirstFailureNamingThatTask() {
        val hechos = mutableListOf<String>()
        val raiz = Paso("raiz", hechos, listOf(Paso("a", hechos), Paso("falla-b", hechos), Paso("c", hechos)))
        val fin = CountDownLatch(1)
        val fallidas = mutableListOf<String>()
        var exito: Boolean? = null
        val ejecutor = raiz.executor(object : TaskListener() {
            override fun onFailed(task: Task<*>, throwable: Throwable?) { fallidas += (task as Paso).nombre }
            override fun onStop(success: Boolean, executor: TaskExecutor) { exito = success; fin.countDown() }
        })
        ejecutor.start()
        fin.await(10, TimeUnit.SECONDS)
        // Dependents run in list order and the run stops at falla-b, so neither c nor raiz runs,
        // yet taskCount counts all four tasks.
        assertEquals(listOf("a", "falla-b"), hechos)
        assertEquals(listOf("falla-b"), fallidas)
        assertEquals(false, exito)
        assertEquals("falla-b", ejecutor.exception.message)
        assertEquals(4, ejecutor.taskCount)
    }
}
