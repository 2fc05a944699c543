/*
 * Writes objects as Gson JSON, one per line when given a stream, and reads such a stream back as a
 * list of a single type.
 */
package flipboard.serialization

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.InputStream
import java.io.OutputStream

/** JSON on Gson; a stream holds one value after another, as the usage cache appends them. */
object EventSerializer {
    private val gson = Gson()

    fun serialize(obj: Any): String = gson.toJson(obj)

    /**
     * The newline only separates values; the stream is neither flushed nor closed here.
     */
    fun serialize(obj: Any, out: OutputStream) = out.write((serialize(obj) + "\n").toByteArray())

    fun <T> deserializeList(input: InputStream, type: Class<T>): List<T> {
        // Lenient mode lets the reader take several top-level values from one document.
        val reader = JsonReader(input.reader()).apply { isLenient = true }
        val values = ArrayList<T>()
        // An empty stream gives an empty list; a value cut off part way makes Gson throw.
        while (reader.peek() != JsonToken.END_DOCUMENT) values.add(gson.fromJson(reader, type))
        return values
    }
}
