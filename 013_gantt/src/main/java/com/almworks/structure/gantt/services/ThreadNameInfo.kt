/*
 * Keeps a per-thread stack of thread names so code can label the current thread with a message and
 * later restore the earlier label. Calls to push and pop must be paired on the same thread. Entry
 * 0 holds the name the thread had at its first push, and each rename is sanitized and done only
 * when WARN logging is enabled.
 */
package com.almworks.structure.gantt.services

import org.slf4j.LoggerFactory

object ThreadNameInfo {
    private val logger = LoggerFactory.getLogger(ThreadNameInfo::class.java)

    private const val MAX_THREAD_NAME = 255

    fun isVerboseOn(): Boolean = logger.isDebugEnabled

    private fun isThreadNameUpdateEnabled(): Boolean = logger.isWarnEnabled

    /**
     * Created lazily on the first push and only shrunk by pop down to one entry, so entry 0 stays
     * the captured base name.
     */
    private val myNameStack = ThreadLocal<MutableList<String>>()

    fun push(message: String) {
        val thread = Thread.currentThread()

        val list = getOrCreateNameStack(thread)
        if (list.isEmpty()) {
            assert(false) { "empty name stack on $thread" }
            return
        }
        // Each label builds on the base name, not the previous label: with base "worker-1",
        // push("A") then push("B") gives "worker-1 : B".
        val baseName = list[0]
        val name = baseName + " : " + message
        list.add(name)
        setThreadName(thread, name)
    }

    private fun getOrCreateNameStack(thread: Thread): MutableList<String> {
        var list = myNameStack.get()
        if (list == null) {
            list = ArrayList<String>(2)
            myNameStack.set(list)
            val name = thread.getName()
            list.add(name)
        }
        return list
    }

    fun pop() {
        val thread = Thread.currentThread()
        val list = myNameStack.get()
        val n = list?.size ?: 0
        // Fewer than two entries means no push is active beyond the base name, so there is nothing
        // to undo.
        if (n < 2) {
            assert(false) { "unmatched pop for $thread" }
            return
        }
        list!!.removeAt(n - 1)
        val name = list[n - 2]
        setThreadName(thread, name)
    }

    private fun setThreadName(
        thread: Thread,
        name: String,
    ) {

        // When WARN is off the rename is skipped, but the stack still changes, so push and pop
        // stay matched.
        if (isThreadNameUpdateEnabled()) {
            val sanitizedName = sanitizeName(name)
            try {
                thread.setName(sanitizedName)
            } catch (e: Exception) {
                //cannot set thread name
            }
        }

    }

    // Replaces control and non-Latin-1 characters with '~' and cuts the name to MAX_THREAD_NAME
    private fun sanitizeName(name: String): String {
        var p: Int = name.length
        val needReplacement: Boolean
        var i = 0
        // A name over the limit always takes the copy path to be cut, so the character scan is
        // skipped.
        if (p > MAX_THREAD_NAME) {
            needReplacement = true
        } else if (p == 0) {
            needReplacement = false
        } else {
            var n: Int = p
            while (i < n) {
                val c = name.get(i)
                if (isCharReplaced(c)) break
                i++
            }
            needReplacement = i != n
            p = n
        }
        if (!needReplacement) return name
        val chars = name.toCharArray()
        assert(chars.size == p) { chars.size.toString() + " " + p + " " + name }
        val cut = p > MAX_THREAD_NAME
        if (cut) p = MAX_THREAD_NAME
        i = 0
        val n = p
        while (i < n) {
            if (isCharReplaced(chars[i])) chars[i] = '~'
            i++
        }
        // A shortened name ends in '~': a 300-char name becomes 255 chars, with '~' as the last
        // one.
        if (cut) chars[p - 1] = '~'
        return String(chars, 0, p)
    }

    private fun isCharReplaced(c: Char): Boolean {
        return Character.isISOControl(c) || c > 0xFF.toChar()
    }
}
