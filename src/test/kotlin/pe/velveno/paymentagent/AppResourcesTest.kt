/*
 * Checks that the generated R class matches the resources the app really packages. Two known
 * values are read directly. Then each primitive int field of each nested R type is compared with
 * the id that Resources.getIdentifier finds for the same type and name.
 */
package pe.velveno.paymentagent

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// VelveNoApplication aún no compila: el test corre sobre la Application base.
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class AppResourcesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun theFirstCommitsRIdsResolveToTheAppsResources() {
        assertEquals("VelveNo", context.getString(R.string.app_name))
        assertEquals(0xFF00695C.toInt(), context.getColor(R.color.velveno_primary_light))
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields.filter { it.type == Int::class.javaPrimitiveType }) {
                // Style field names carry underscores where the resource name has dots, so the
                // name is turned back to its dotted form before the lookup.
                val name = if (type.simpleName == "style") field.name.replace('_', '.') else field.name
                assertEquals("${type.simpleName}/$name", field.getInt(null),
                    context.resources.getIdentifier(name, type.simpleName, context.packageName))
            }
        }
    }
}
