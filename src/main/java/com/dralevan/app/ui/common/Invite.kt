package com.dralevan.app.ui.common

import android.content.Context
import android.content.Intent

import com.dralevan.app.data.crypto.PairingPayload

/**
 * Comparte DraleVan mediante el selector de apps del sistema.
 */
object Invite {
    private const val URL = "https://www.pacto.example/dralevan"

    /** Invitación general con el enlace de descarga. */
    fun share(context: Context) =
        shareText(
            context,
            "¿Hacemos un pacto? Con DraleVan tú guardas mi llave " +
                "y yo la tuya: si me paso con el móvil, solo tú puedes darme más " +
                "tiempo. Descárgala aquí: $URL",
            "Invitar a un amigo",
        )

    /** Comparte un logro añadiendo el enlace de descarga. */
    fun shareAchievement(context: Context, text: String) =
        shareText(context, "$text Con DraleVan: $URL", "Compartir")

    /**
     * Only the text is sent. The title heads the system picker and is not part of the message.
     */
    fun shareText(context: Context, text: String, title: String) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // The flag lets this start from a non-Activity context, such as the application context.
        // Android refuses to start an activity from one without it.
        context.startActivity(
            Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /**
     * Pacto por enlace: mensaje listo con la oferta o la respuesta y el enlace
     * ya montado.
     */
    fun sharePact(context: Context, payload: PairingPayload, iphone: Boolean = false) {
        shareText(
            context,
            when {
                // iPhone sin instalar nada: se manda el enlace para iPhone.
                iphone ->
                    "Sellemos un pacto en DraleVan: tú guardas mi llave " +
                        "y yo pongo el código de Tiempo de uso de tu iPhone. No tienes que " +
                        "instalar nada, abre este enlace en tu iPhone: ${payload.iphoneLink()}"
                // This is checked after iphone, so an iPhone share always uses iphoneLink(), even
                // when replyTo is set. replyTo still picks the chooser title below.
                payload.replyTo == null ->
                    "Sellemos un pacto en DraleVan: tú guardas mi llave " +
                        "y yo la tuya. Abre este enlace en tu móvil: ${payload.link()}"
                else ->
                    "Aquí va mi respuesta para cerrar nuestro pacto en " +
                        "DraleVan. Ábrela en tu móvil: ${payload.link()}"
            },
            if (payload.replyTo == null) "Mandar invitación" else "Mandar respuesta",
        )
    }
}
