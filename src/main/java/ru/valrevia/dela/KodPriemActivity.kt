package ru.valrevia.dela

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

// Принимает ссылку с кодом доступа (параметры tip, do, podpis), сохраняет код
// и открывает приложение.
class KodPriemActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val data = intent?.data
        // Missing tip or podpis become empty strings and a missing or non-numeric do becomes -1,
        // so sohranit always gets non-null values.
        val ok = data != null && KodyDostupa.sohranit(
            this,
            data.getQueryParameter("tip") ?: "",
            data.getQueryParameter("do")?.toLongOrNull() ?: -1L,
            data.getQueryParameter("podpis") ?: ""
        )

        Toast.makeText(
            this,
            if (ok) "✅ Код принят — доступ ${KodyDostupa.opisanie(this)}"
            else "Код не принят: ссылка повреждена",
            Toast.LENGTH_LONG
        ).show()

        // Открываем приложение: код к этому моменту уже сохранён.
        val launch = packageManager.getLaunchIntentForPackage(packageName)
        // Without a launch intent nothing is opened; the activity still finishes.
        if (launch != null) {
            startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        finish()
    }
}
