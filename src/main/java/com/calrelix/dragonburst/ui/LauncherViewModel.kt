/*
 * Holds the launcher screen's state as Compose snapshot values and turns user actions into
 * preference writes, disk work and messages. Most setters write the observable field and the
 * matching LauncherPrefs entry together, so the screen and the stored preferences change in the
 * same call. Heavier work (config load and save, imports, mods, saves, texture packs, drivers,
 * updates) runs in viewModelScope on Dispatchers.IO. These jobs usually set `busy` with a progress
 * Busy while they run, report results through `say` into `message`, and clear `busy` in a finally
 * block. Construction loads the game config, checks the ReNut crash marker and refreshes install,
 * mods, texture packs, saves and drivers, and reloadAfterGame repeats the config and crash checks
 * when the game returns. Some work goes to package-level functions that receive this view model or
 * are imported under do-prefixed aliases.
 */
package com.calrelix.dragonburst.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calrelix.dragonburst.R
import com.calrelix.dragonburst.data.AppLanguage
import com.calrelix.dragonburst.data.AppPaths
import com.calrelix.dragonburst.data.ButtonBadge
import com.calrelix.dragonburst.data.ControlStyle
import com.calrelix.dragonburst.data.DarkMode
import com.calrelix.dragonburst.data.Directional
import com.calrelix.dragonburst.data.FileStatus
import com.calrelix.dragonburst.data.GameConfig
import com.calrelix.dragonburst.data.GameFiles
import com.calrelix.dragonburst.data.GameInstall
import com.calrelix.dragonburst.data.GameOrientation
import com.calrelix.dragonburst.data.ImportException
import com.calrelix.dragonburst.data.ImportProgress
import com.calrelix.dragonburst.data.InternalResolution
import com.calrelix.dragonburst.data.LanMode
import com.calrelix.dragonburst.data.LauncherPrefs
import com.calrelix.dragonburst.data.LogExporter
import com.calrelix.dragonburst.data.RenutCrash
import com.calrelix.dragonburst.data.SaveFiles
import com.calrelix.dragonburst.data.ScreenFit
import com.calrelix.dragonburst.data.ThemeMode
import com.calrelix.dragonburst.data.TouchMode
import com.calrelix.dragonburst.drivers.DriverAsset
import com.calrelix.dragonburst.drivers.DriverException
import com.calrelix.dragonburst.drivers.DriverRelease
import com.calrelix.dragonburst.drivers.DriverRepository
import com.calrelix.dragonburst.drivers.DriverSource
import com.calrelix.dragonburst.drivers.InstalledDriver
import com.calrelix.dragonburst.drivers.TurnipSupport
import com.calrelix.dragonburst.game.GameActivity
import com.calrelix.dragonburst.mods.ModInfo
import com.calrelix.dragonburst.mods.ModInstallException
import com.calrelix.dragonburst.mods.ModRepository
import com.calrelix.dragonburst.textures.RuntimeTextureLine
import com.calrelix.dragonburst.textures.TextureInstallException
import com.calrelix.dragonburst.textures.TextureIssue
import com.calrelix.dragonburst.textures.TexturePackInfo
import com.calrelix.dragonburst.textures.TexturePackReport
import com.calrelix.dragonburst.textures.TexturePacks
import com.calrelix.dragonburst.ui.activateDriver as doActivateDriver
import com.calrelix.dragonburst.ui.deleteMod as doDeleteMod
import com.calrelix.dragonburst.ui.deleteSave as doDeleteSave
import com.calrelix.dragonburst.ui.deleteTexturePack as doDeleteTexturePack
import com.calrelix.dragonburst.update.UpdateChecker
import com.calrelix.dragonburst.update.UpdateInfo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * An AndroidViewModel, so it can reach the Application for strings, the content resolver and
 * import calls; jobs in viewModelScope are cancelled when the model is cleared.
 */
class LauncherViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Guards checkUpdatesOnLaunch so the automatic update check runs at most once per instance,
     * however often the UI calls it.
     */
    private var startupCheckDone = false
    /**
     * Each settings field below is seeded from this store once, at construction; after that the
     * setters write both the field and the store.
     */
    internal val prefs = LauncherPrefs(app)

    // Estados observados pela UI (Compose recompõe quando mudam).
    var themeMode by mutableStateOf(prefs.themeMode); private set
    var darkMode by mutableStateOf(prefs.darkMode); private set
    /**
     * Read from AppCompatDelegate's application locales, not from prefs, because setLanguage
     * stores the choice there only.
     */
    var appLanguage by mutableStateOf(currentAppLanguage()); private set
    var gameOrientation by mutableStateOf(prefs.gameOrientation); private set
    /**
     * A bit set; setTurnipCompatFlag turns single bits on or off and persists the whole value.
     */
    var turnipCompatFlags by mutableStateOf(prefs.turnipCompatFlags); private set
    var turnipBisect by mutableStateOf(prefs.turnipBisect); private set
    /** Progresso da bisseção (passos já dados); relido do disco ao voltar do jogo. */
    var turnipBisectStep by mutableStateOf(prefs.turnipBisectStep); private set
    var controlStyle by mutableStateOf(prefs.controlStyle); private set
    var directional by mutableStateOf(prefs.directional); private set
    var buttonBadge by mutableStateOf(prefs.buttonBadge); private set
    var lanMode by mutableStateOf(prefs.lanMode); private set
    var lanHostIp by mutableStateOf(prefs.lanHostIp); private set
    var pauseOnMenus by mutableStateOf(prefs.pauseOnMenus); private set
    var touchMode by mutableStateOf(prefs.touchMode); private set
    var touchEnabled by mutableStateOf(prefs.touchEnabled); private set
    var touchHideWithPad by mutableStateOf(prefs.touchHideWithPad); private set
    var touchHaptics by mutableStateOf(prefs.touchHaptics); private set
    var touchOpacity by mutableStateOf(prefs.touchOpacity); private set
    var checkUpdatesOnStart by mutableStateOf(prefs.checkUpdatesOnStart); private set
    /**
     * Starts as a default GameConfig() and is replaced when the init coroutine has loaded the
     * saved one, so anything that reads it earlier sees defaults.
     */
    var config by mutableStateOf(GameConfig()); internal set
    /**
     * Non-null while a long job runs; each job here resets it to null in a finally block, whatever
     * the outcome.
     */
    var busy by mutableStateOf<Busy?>(null); internal set
    /** Mensagem de resultado de uma ação (sucesso ou erro), como id + args. */
    var message by mutableStateOf<UiMessage?>(null)
    /**
     * Null until launcherRefreshInstall or an import finishes its GameFiles.check().
     */
    var install by mutableStateOf<GameInstall?>(null); internal set
    /** true quando o último jogo perdeu o GPU. */
    var showGpuLost by mutableStateOf(false); internal set
    /** Crash do ReNut detectado (0 = nenhum). */
    var renutCrashes by mutableStateOf(0); private set
    /** Motivo provável do crash do ReNut (arquivos faltando). */
    var renutCrashReason by mutableStateOf(""); private set

    /** Falha de validação do import (mensagem + detalhe). */
    var importIssue by mutableStateOf<Pair<Int, String>?>(null)
    var mods by mutableStateOf<List<ModInfo>>(emptyList()); internal set
    var saves by mutableStateOf<List<SaveFiles.SaveZip>>(emptyList()); internal set
    var texturePacks by mutableStateOf<List<TexturePackInfo>>(emptyList()); internal set
    var textureReport by mutableStateOf<TexturePackReport?>(null); internal set

    /** Correspondências de textura da última execução. */
    var runtimeTextureLog by mutableStateOf<List<RuntimeTextureLine>>(emptyList()); private set

    // Dispositivo (fixos na sessão): Adreno, nome do SoC e GPU suportada pelo Turnip.
    val isAdreno = DriverRepository.isAdreno()
    val socName = DriverRepository.socName()
    val turnipGpu = TurnipSupport.detect()

    // Drivers.
    var driverBootFailed by mutableStateOf(prefs.driverBootFailed); internal set
    var installedDrivers by mutableStateOf<List<InstalledDriver>>(emptyList()); private set
    var activeDriver by mutableStateOf<String?>(null); private set
    /**
     * Defaults to the first entry of DriverRepository.SOURCES; loadDriverReleases replaces it.
     */
    var driverSource by mutableStateOf(DriverRepository.SOURCES.first()); private set
    /**
     * Replaced wholesale on each fetch; empty on failure, with driverReleasesError set instead.
     */
    var driverReleases by mutableStateOf<List<DriverRelease>>(emptyList()); private set
    /**
     * True only while a fetch coroutine is running; the finally in loadDriverReleases clears it.
     */
    var driverReleasesLoading by mutableStateOf(false); private set
    var driverReleasesError by mutableStateOf(false); private set

    /** Aviso de GPU mostrado uma vez. */
    var showGpuNotice by mutableStateOf(!prefs.gpuNoticeShown); private set

    /** Aviso 1x: tela pequena com resolução diferente da da tela. */
    var showScreenResNotice by mutableStateOf(
        !prefs.screenResNoticeShown && ScreenFit.small() && config.resolution != InternalResolution.SCREEN,
    ); private set

    /**
     * Every refresh call below launches its own IO coroutine, so they run alongside the config
     * load with no order between them.
     */
    init {
        // Carrega o config fora da Main; o estado é aplicado na Main.
        viewModelScope.launch(Dispatchers.IO) {
            // The crash marker is checked before the config is loaded, so the crash dialog data
            // and the new config arrive independently.
            checkRenutCrash()
            val loaded = GameConfig.load()
            // State is assigned on Main, while the disk read above stays on IO.
            withContext(Dispatchers.Main) {
                config = loaded
                // The notice was decided on the default config; a saved screen resolution needs none.
                if (loaded.resolution == InternalResolution.SCREEN) showScreenResNotice = false
            }
            // Regrava o config carregado no disco.
            GameConfig.save(loaded)
        }
        // Passes fullHash = false, so the startup check does not hash every file; a full hash
        // happens only when a caller passes true.
        refreshInstall(false)
        refreshMods()
        refreshTexturePacks()
        refreshSaves()
        refreshDrivers()
    }

    // ---------- Config ----------

    fun setTheme(v: ThemeMode) { themeMode = v; prefs.themeMode = v }
    fun setDark(v: DarkMode) { darkMode = v; prefs.darkMode = v }

    /**
     * The choice is not written to LauncherPrefs. SYSTEM maps to the empty locale list, which
     * hands the language back to the device settings; the other values pass their tag.
     */
    fun setLanguage(v: AppLanguage) {
        appLanguage = v
        AppCompatDelegate.setApplicationLocales(
            if (v == AppLanguage.SYSTEM) LocaleListCompat.getEmptyLocaleList()
            else LocaleListCompat.forLanguageTags(v.tag),
        )
    }

    /**
     * Matches by the prefix of the joined tag string, so only the first locale counts: "pt-BR"
     * gives PORTUGUESE, "es-ES,en" gives SPANISH, and "fr" or an empty list gives SYSTEM.
     */
    private fun currentAppLanguage(): AppLanguage {
        val tags = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        return when {
            tags.startsWith("pt") -> AppLanguage.PORTUGUESE
            tags.startsWith("en") -> AppLanguage.ENGLISH
            tags.startsWith("es") -> AppLanguage.SPANISH
            else -> AppLanguage.SYSTEM
        }
    }
    fun setOrientation(v: GameOrientation) { gameOrientation = v; prefs.gameOrientation = v }
    /**
     * The bit is a mask: on ORs it in, off ANDs with its inverse. For example, with flags 0b0101,
     * bit 0b0100 off gives 0b0001, and bit 0b0010 on gives 0b0111; a mask with several bits flips
     * them all together.
     */
    fun setTurnipCompatFlag(bit: Int, on: Boolean) {
        val next = if (on) turnipCompatFlags or bit else turnipCompatFlags and bit.inv()
        turnipCompatFlags = next
        prefs.turnipCompatFlags = next
    }

    /** Liga/desliga o modo bisseção (zera o progresso ao ligar). */
    fun changeTurnipBisect(on: Boolean) {
        turnipBisect = on
        prefs.turnipBisect = on
        // Turning bisection on resets the step to 0 in both the field and prefs; turning it off
        // leaves the stored step as it was.
        if (on) { turnipBisectStep = 0; prefs.turnipBisectStep = 0 }
    }

    /** Relê o progresso da bisseção após voltar do jogo. */
    fun refreshTurnipBisect() { turnipBisectStep = prefs.turnipBisectStep }
    fun changeControlStyle(v: ControlStyle) { controlStyle = v; prefs.controlStyle = v }
    fun changeDirectional(v: Directional) { directional = v; prefs.directional = v }
    fun changeButtonBadge(v: ButtonBadge) { buttonBadge = v; prefs.buttonBadge = v }
    fun changeLanMode(v: LanMode) { lanMode = v; prefs.lanMode = v }
    fun changeLanHostIp(v: String) {
        // Máscara no campo: só dígitos e pontos (IPv4), ≤15 chars.
        val clean = v.filter { it.isDigit() || it == '.' }.take(15)
        lanHostIp = clean; prefs.lanHostIp = clean
    }
    fun changePauseOnMenus(v: Boolean) { pauseOnMenus = v; prefs.pauseOnMenus = v }
    fun changeTouchMode(v: TouchMode) { touchMode = v; prefs.touchMode = v }
    fun changeTouchEnabled(v: Boolean) { touchEnabled = v; prefs.touchEnabled = v }
    fun changeTouchHideWithPad(v: Boolean) { touchHideWithPad = v; prefs.touchHideWithPad = v }
    fun changeTouchHaptics(v: Boolean) { touchHaptics = v; prefs.touchHaptics = v }
    fun changeTouchOpacity(v: Float) { touchOpacity = v; prefs.touchOpacity = v }
    fun changeCheckUpdatesOnStart(v: Boolean) { checkUpdatesOnStart = v; prefs.checkUpdatesOnStart = v }

    // ---------- Atualização do app ----------

    var updateState by mutableStateOf(UpdateState.IDLE); private set
    var updateInfo by mutableStateOf<UpdateInfo?>(null); private set
    var showUpdateDialog by mutableStateOf(false)

    /** Checagem automática no launch (uma vez por ViewModel, se ligada nas preferências). */
    fun checkUpdatesOnLaunch() {
        // The flag is set before the check starts, so a failed automatic check is not retried by
        // later calls on this instance.
        if (startupCheckDone || !prefs.checkUpdatesOnStart) return
        startupCheckDone = true
        checkUpdates(manual = false)
    }

    /**
     * The check runs on IO; manual decides whether a skipped version still opens the dialog and
     * whether up-to-date and failure results produce a message.
     */
    fun checkUpdates(manual: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            updateState = UpdateState.CHECKING
            try {
                val info = UpdateChecker.check()
                updateInfo = info
                // A null result means the checker found nothing newer.
                updateState = if (info == null) UpdateState.UP_TO_DATE else UpdateState.AVAILABLE
                // Automática: abre o diálogo só para versão não pulada; manual: sempre.
                if (info != null && (manual || prefs.skippedUpdate != info.version)) {
                    showUpdateDialog = true
                }
                // The up-to-date message is shown only on a manual check; an automatic check stays
                // silent.
                if (info == null && manual) say(R.string.msg_up_to_date)
            } catch (_: Exception) {
                updateState = UpdateState.FAILED
                if (manual) say(R.string.err_update_check)
            }
        }
    }

    /** Não perguntar mais sobre esta versão (a automática silencia; a manual não). */
    fun skipUpdate() {
        // Stores the version shown in the dialog, or null if no info is held; checkUpdates
        // compares against it only on the automatic path.
        prefs.skippedUpdate = updateInfo?.version
        showUpdateDialog = false
    }

    /**
     * Needs updateInfo from an earlier successful check; without it the call does nothing.
     */
    fun downloadUpdate(context: Context) {
        val info = updateInfo ?: return
        val apk = info.apkUrl
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context passed in is not an
        // Activity.
        if (apk == null) {
            // Sem APK anexado na release: deixa a página abrir no navegador.
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(info.pageUrl),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            return
        }
        // The dialog closes before the download starts, so progress appears only through busy.
        showUpdateDialog = false
        viewModelScope.launch(Dispatchers.IO) {
            busy = Busy(R.string.busy_downloading_update, info.version)
            try {
                // The callback gets d bytes done out of t total; t ≤ 0 (unknown length) gives a
                // null fraction, and 5 MB of 20 MB gives 0.25.
                val file = UpdateChecker.downloadApk(info) { d, t ->
                    busy = Busy(R.string.busy_downloading_update, info.version,
                        if (t > 0) d.toFloat() / t else null)
                }
                // installUpdate is called on Main with the downloaded file, and it runs before the
                // finally clears busy.
                withContext(Dispatchers.Main) { installUpdate(context, file) }
            } catch (e: Exception) {
                // Any failure, not only a network one, is reported with the network error string
                // and the exception message or "-".
                say(R.string.err_network, e.message ?: "-")
            } finally {
                busy = null
            }
        }
    }

    /** Aplica uma alteração ao config e grava no disco se mudou. */
    fun updateConfig(transform: (GameConfig) -> GameConfig) {
        // The transform gets the current config; if the result is equal, nothing is assigned or
        // saved. Otherwise the field changes at once in the caller's thread and the save runs
        // later on IO.
        val new = transform(config)
        if (new == config) return
        config = new
        // Grava o config no disco fora da Main.
        viewModelScope.launch(Dispatchers.IO) { GameConfig.save(new) }
    }

    /** Dispensa o aviso de GPU perdido. */
    fun dismissGpuLost() {
        // Only clears the flag; the stored marker was already consumed in reloadAfterGame.
        showGpuLost = false
    }

    // ---------- Status / mensagens ----------

    internal fun say(res: Int, vararg args: Any) { message = UiMessage(res, args.toList()) }

    /** Confere o marcador de crash do ReNut e publica motivo e contagem na Main. */
    private suspend fun checkRenutCrash() {
        // A result of 0 returns before touching any field, so a crash count already shown stays
        // until answerRenutCrash resets it.
        val crashes = RenutCrash.check()
        if (crashes == 0) return
        val reason = RenutCrash.missing() // chamado fora da Main
        // Both values are published together on Main, the reason before the count.
        withContext(Dispatchers.Main) {
            renutCrashReason = reason
            renutCrashes = crashes
        }
    }

    /** Resposta do diálogo de crash: trocar para o backend "xenos" ou manter. */
    fun answerRenutCrash(useXenia: Boolean) {
        // Resetting the count closes the crash state; choosing useXenia sets the renderer to
        // "xenos" through updateConfig, which saves only if the renderer changed.
        renutCrashes = 0
        if (useXenia) {
            updateConfig { it.copy(renderer = "xenos") }
        }
    }

    // ---------- Install ----------

    /** Chamada pela UI ao voltar do jogo: relê o config, o aviso de GPU perdido e o log de texturas. */
    fun reloadAfterGame() {
        // Order on return from the game: crash marker, then config, then the lost-GPU marker, then
        // the texture match log.
        viewModelScope.launch(Dispatchers.IO) {
            checkRenutCrash()
            val loaded = GameConfig.load()
            // Marca de GPU perdido no último jogo: é consumida aqui.
            val gpuLost = prefs.gpuLostAt != 0L
            // The marker is cleared as soon as it is read, so each lost-GPU event shows the notice
            // once.
            if (gpuLost) prefs.gpuLostAt = 0L
            withContext(Dispatchers.Main) {
                config = loaded
                if (gpuLost) showGpuLost = true
            }
            // Correspondências de textura desta execução.
            runtimeTextureLog = TexturePacks.runtimeLog()
        }
    }

    /**
     * The work and the field writes happen in launcherRefreshInstall, which receives this view
     * model; fullHash is passed through unchanged.
     */
    fun refreshInstall(fullHash: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            launcherRefreshInstall(fullHash, this@LauncherViewModel)
        }
    }

    /** Progresso visível durante o import. bytesPerSecond>0 só na cópia: mostra
     *  MB/s + ETA junto do nome do arquivo. */
    internal fun importProgress(p: ImportProgress): Busy = when (p) {
        is ImportProgress.Copying -> {
            // Speed text appears only while copying with a positive rate. For example, 10485760
            // B/s with 943718400 bytes left gives 90 s, shown as "1 min 30 s" after " · 10 MB/s ·
            // ". MB/s uses integer division, so rates under 1 MiB/s show 0, and coerceAtLeast(0)
            // keeps the ETA from going negative when done passes total.
            val bytesPerSecond = p.bytesPerSecond
            val speed = if (bytesPerSecond > 0L) {
                var seconds = (p.total - p.done).coerceAtLeast(0L) / bytesPerSecond
                val eta = StringBuilder()
                if (seconds >= 60L) {
                    eta.append(seconds / 60).append(" min ")
                    seconds %= 60
                }
                eta.append(seconds).append(" s")
                " \u00b7 " + bytesPerSecond / 1048576 + " MB/s \u00b7 " +
                    getApplication<Application>().getString(R.string.busy_eta, eta.toString())
            } else {
                ""
            }
            // The label is the copied file's last path segment plus the speed text. Every fraction
            // in this function divides by total coerced to at least 1, so a zero total gives 0
            // rather than a division by zero.
            Busy(
                R.string.busy_importing,
                p.file.substringAfterLast('/') + speed,
                p.done.toFloat() / p.total.coerceAtLeast(1L),
            )
        }
        is ImportProgress.Hashing ->
            Busy(R.string.busy_checking_xex, p.file, p.done.toFloat() / p.total.coerceAtLeast(1L))
        is ImportProgress.Reading ->
            Busy(R.string.busy_reading_disc, p.file)
        is ImportProgress.Unpacking ->
            Busy(
                R.string.busy_unpacking,
                "${p.done / 1048576} / ${p.total / 1048576} MB",
                p.done.toFloat() / p.total.coerceAtLeast(1L),
            )
    }

    /** Classifica o erro de import pelo motivo e o expõe na UI. */
    internal fun importError(e: ImportException) {
        // Because it is used as an expression, this when must cover every Reason, so a new reason
        // needs a string here before the code compiles.
        val res = when (e.reason) {
            ImportException.Reason.NO_XEX -> R.string.err_import_no_xex
            ImportException.Reason.NO_DATA_FOLDER -> R.string.err_import_no_data
            ImportException.Reason.WRONG_REGION -> R.string.err_import_region
            ImportException.Reason.BAD_XEX -> R.string.err_import_bad_xex
            ImportException.Reason.NOT_A_DISC -> R.string.err_import_not_disc
            ImportException.Reason.MISSING_REQUIRED -> R.string.err_import_missing
            ImportException.Reason.NO_SPACE -> R.string.err_import_space
            ImportException.Reason.IO -> R.string.err_import_io
            ImportException.Reason.OTHER_GAME -> R.string.err_import_other_game
            ImportException.Reason.MODIFIED_XEX -> R.string.err_import_modified
            ImportException.Reason.TRUNCATED -> R.string.err_import_truncated
            ImportException.Reason.BAD_DATA -> R.string.err_import_bad_data
            ImportException.Reason.UNSUPPORTED_VERSION -> R.string.err_import_unsupported
        }
        // An empty detail becomes "-", so the formatted message never gets a blank argument;
        // importIssue stays set until the next import clears it.
        importIssue = res to e.detail.ifEmpty { "-" }
        say(res, e.detail.ifEmpty { "-" })
    }

    /** Valida e instala uma pasta de dados escolhida pelo usuário. */
    fun importGame(uri: Uri) {
        // The Application is captured before launching, and both import paths pass it to
        // GameFiles.
        val app = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            // The first label has no argument; the progress callback below replaces it with file
            // names and fractions.
            busy = Busy(R.string.busy_importing)
            try {
                // Clears a previous validation failure so the screen does not show it during a new
                // attempt.
                importIssue = null
                // Each progress event from GameFiles.importFolder goes through importProgress and
                // replaces busy.
                GameFiles.importFolder(app, uri) { busy = importProgress(it) }
                say(R.string.msg_import_ok)
            } catch (e: ImportException) {
                importError(e)
            } finally {
                busy = null
            }
            // The install is re-checked after success or after an ImportException, so the screen
            // reflects whatever is now on disk.
            install = GameFiles.check()
        }
    }

    /**
     * Same flow as importGame, but for a disc image, and it starts with the reading-disc label.
     */
    fun importIso(uri: Uri) {
        val app = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            busy = Busy(R.string.busy_reading_disc)
            try {
                importIssue = null
                GameFiles.importIso(app, uri) { busy = importProgress(it) }
                say(R.string.msg_import_ok)
            } catch (e: ImportException) {
                importError(e)
            } finally {
                busy = null
            }
            install = GameFiles.check()
        }
    }

    // ---------- Play ----------

    fun play(context: Context) {
        // Takes a snapshot of install; a playable one starts launcherPlay in viewModelScope, which
        // runs on the main dispatcher.
        val found = install
        if (found != null && found.playable) {
            viewModelScope.launch { launcherPlay(context, this@LauncherViewModel) }
            return
        }
        // Otherwise the xex status picks the message: DIFFERENT and WRONG_SIZE name the kind of
        // damage, while a null install or any other status reports the game as not installed.
        when (found?.xex?.status) {
            FileStatus.DIFFERENT ->
                say(R.string.msg_xex_damaged, context.getString(R.string.file_damaged))
            FileStatus.WRONG_SIZE ->
                say(R.string.msg_xex_damaged, context.getString(R.string.file_wrong_size))
            else -> say(R.string.msg_not_installed, "-")
        }
    }

    // ---------- Atalho na home ----------

    fun createShortcut(context: Context) {
        // Pinned shortcuts need support from the home screen; without it the user gets a message
        // and nothing else happens.
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            say(R.string.msg_shortcut_unsupported)
            return
        }
        // The fixed id means repeated requests refer to the same shortcut, which opens
        // GameActivity with PLAY_ACTION.
        val info = ShortcutInfoCompat.Builder(context, "play_burstlimit")
            .setShortLabel(context.getString(R.string.shortcut_short))
            .setLongLabel(context.getString(R.string.shortcut_long))
            .setIcon(IconCompat.createWithResource(context, R.mipmap.ic_launcher))
            .setIntent(Intent(context, GameActivity::class.java).setAction(PLAY_ACTION))
            .build()
        // A true result means only that the pin request was sent; the user can still decline it in
        // the system prompt.
        if (ShortcutManagerCompat.requestPinShortcut(context, info, null)) {
            say(R.string.msg_shortcut_requested)
        } else {
            say(R.string.msg_shortcut_unsupported)
        }
    }

    // ---------- Mods ----------

    fun refreshMods() {
        // The whole list is replaced from ModRepository on each refresh.
        viewModelScope.launch(Dispatchers.IO) { mods = ModRepository.listAll() }
    }

    fun setModEnabled(mod: ModInfo, enabled: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            // The list is re-read after the change, so the screen shows what is on disk rather
            // than the requested state.
            ModRepository.setEnabled(mod, enabled)
            mods = ModRepository.listAll()
        }
    }

    fun deleteMod(mod: ModInfo) {
        viewModelScope.launch(Dispatchers.IO) {
            // The alias points to the package-level deleteMod; calling deleteMod(mod) here would
            // call this member again.
            doDeleteMod(mod)
        }
    }

    fun fixMod(mod: ModInfo) {
        viewModelScope.launch(Dispatchers.IO) {
            // The boolean from fixNested picks the success or failure string, and the mod name is
            // the argument in both cases.
            say(if (ModRepository.fixNested(mod)) R.string.msg_mod_fixed else R.string.msg_mod_fix_failed,
                mod.displayName)
            mods = ModRepository.listAll()
        }
    }

    /**
     * Asks the content resolver for DISPLAY_NAME. A null cursor, no row or a null name falls back
     * to the URI's last path segment and then to "mod.zip"; use closes the cursor even on the
     * early return.
     */
    private fun displayName(uri: Uri): String {
        val cursor = getApplication<Application>().contentResolver
            .query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
        cursor?.use {
            val name = if (it.moveToFirst()) it.getString(0) else null
            if (name != null) return name
        }
        return uri.lastPathSegment ?: "mod.zip"
    }

    fun installModZip(uri: Uri) {
        // The zip install runs on IO; doInstallZip itself does blocking work and is called only
        // from here.
        viewModelScope.launch(Dispatchers.IO) { doInstallZip(uri) }
    }

    private fun doInstallZip(uri: Uri) {
        val app = getApplication<Application>()
        val name = displayName(uri)
        busy = Busy(R.string.busy_installing_mod, name)
        try {
            // Progress shows whole megabytes written: 5500000 bytes gives "name — 5 MB".
            val titles = ModRepository.installZip(app, uri, name) { written ->
                busy = Busy(R.string.busy_installing_mod, "$name — ${written / (1024 * 1024)} MB")
            }
            // The installed titles are joined with ", " into a single message argument.
            say(R.string.msg_mod_installed, titles.joinToString())
        } catch (e: ModInstallException) {
            // Each reason maps to its own string; the exception message, or "-", is the detail.
            val res = when (e.reason) {
                ModInstallException.Reason.NOT_ZIP -> R.string.err_mod_not_zip
                ModInstallException.Reason.EMPTY -> R.string.err_mod_empty
                ModInstallException.Reason.UNSAFE_PATH -> R.string.err_mod_unsafe
                ModInstallException.Reason.IO -> R.string.err_mod_io
            }
            say(res, e.message ?: "-")
        } finally {
            busy = null
        }
        // The list is re-read after success or failure, since a failed install may still have
        // changed files.
        mods = ModRepository.listAll()
    }

    // ---------- Saves ----------

    fun refreshSaves() {
        // The whole save list is replaced from SaveFiles on each refresh.
        viewModelScope.launch(Dispatchers.IO) { saves = SaveFiles.list() }
    }

    /** Exporta um save para a pasta Download compartilhada. */
    fun exportSave(save: SaveFiles.SaveZip) {
        val app = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Reuses the logs-exported string, filled with the value exportToDownloads
                // returns.
                say(R.string.msg_logs_exported, SaveFiles.exportToDownloads(app, save))
            } catch (e: Exception) {
                say(R.string.err_save_io, e.message ?: "-")
            }
        }
    }

    /** Adiciona um zip de save externo. */
    fun addSave(uri: Uri) {
        val app = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            // Catch order matters: IllegalArgumentException is an Exception, so it must come first
            // to get the not-zip message.
            try {
                say(R.string.msg_save_added, SaveFiles.addFromUri(app, uri))
            } catch (e: IllegalArgumentException) {
                say(R.string.err_mod_not_zip, e.message ?: "-")
            } catch (e: Exception) {
                say(R.string.err_save_io, e.message ?: "-")
            }
            // The list is re-read whatever the outcome.
            saves = SaveFiles.list()
        }
    }

    fun deleteSave(save: SaveFiles.SaveZip) {
        viewModelScope.launch(Dispatchers.IO) {
            // The alias points to the package-level deleteSave and avoids calling this member
            // again.
            doDeleteSave(save)
        }
    }

    // ---------- Texture packs ----------

    fun refreshTexturePacks() {
        // The whole texture pack list is replaced from TexturePacks on each refresh.
        viewModelScope.launch(Dispatchers.IO) { texturePacks = TexturePacks.list() }
    }

    fun validateTextures() {
        // The name is read before launching, so the coroutine validates the pack selected at call
        // time, even if the config changes later.
        val selectedName = config.texturePackName
        viewModelScope.launch(Dispatchers.IO) {
            // Looks the pack up in a fresh list; if no pack has that name, the report is cleared
            // without showing busy.
            val pack = TexturePacks.list().firstOrNull { it.name == selectedName }
            if (pack == null) {
                textureReport = null
                return@launch
            }
            busy = Busy(R.string.busy_validating_textures)
            try {
                // Progress is done of total, with total coerced to at least 1: 30 of 120 gives
                // 0.25.
                textureReport = TexturePacks.validate(pack) { done, total ->
                    busy = Busy(
                        R.string.busy_validating_textures,
                        "$done / $total",
                        done.toFloat() / total.coerceAtLeast(1),
                    )
                }
                // The match log is reloaded along with the new report.
                runtimeTextureLog = TexturePacks.runtimeLog()
            } finally {
                // An exception from validate still clears busy here, and textureReport keeps its
                // earlier value.
                busy = null
            }
        }
    }

    fun selectTexturePack(name: String) {
        // Turns texture packs on and sets the name. The config changes at once and is saved on IO,
        // so validateTextures below already reads the new name.
        updateConfig {
            it.copy(
                texturePack = true,
                texturePackName = name,
            )
        }
        // The old pack's report is cleared before the new validation fills it.
        textureReport = null
        validateTextures()
    }

    fun deleteTexturePack(pack: TexturePackInfo) {
        viewModelScope.launch(Dispatchers.IO) {
            // The alias points to the package-level deleteTexturePack and avoids calling this
            // member again.
            doDeleteTexturePack(pack)
        }
    }

    /** Recarrega o log de correspondências de textura. */
    fun refreshRuntimeLog() {
        // Reloads only the match log; the report and the pack list are untouched.
        viewModelScope.launch(Dispatchers.IO) { runtimeTextureLog = TexturePacks.runtimeLog() }
    }

    /** Importa imagens soltas como texturas. */
    fun importTextureImages(uris: List<Uri>) {
        // An empty selection returns without showing busy or a message.
        if (uris.isEmpty()) return
        val app = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            busy = Busy(R.string.busy_importing_textures)
            try {
                // Returns the number installed and a list of refused (name, issue) pairs.
                val (installed, refused) = TexturePacks.importImages(app, uris)
                if (refused.isEmpty()) {
                    say(R.string.msg_textures_imported, installed)
                } else {
                    // Mostra a primeira recusa como exemplo (nome + motivo curto).
                    val (name, issue) = refused.first()
                    // Arguments, in order: installed count, refused count, first refused name and
                    // its localized issue.
                    say(R.string.msg_textures_refused, installed, refused.size, name, textureIssueName(issue))
                }
            } finally {
                busy = null
            }
            // After refreshing the list, validation runs on Main because validateTextures reads
            // config.
            texturePacks = TexturePacks.list()
            // De volta à Main, revalida o pacote selecionado.
            withContext(Dispatchers.Main) { validateTextures() }
        }
    }

    /**
     * Maps each issue to a localized label through the Application, for use in the refusal
     * message.
     */
    private fun textureIssueName(i: TextureIssue): String = getApplication<Application>().getString(
        when (i) {
            TextureIssue.OK -> R.string.tex_issue_ok
            TextureIssue.BAD_NAME -> R.string.tex_issue_bad_name
            TextureIssue.UNREADABLE -> R.string.tex_issue_unreadable
            TextureIssue.DDS_FORMAT -> R.string.tex_issue_dds
            TextureIssue.DUPLICATE -> R.string.tex_issue_duplicate
        },
    )

    /**
     * installedName stays null when the install fails, so a failure never changes the selected
     * pack.
     */
    fun installTexturePackZip(uri: Uri) {
        val app = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            busy = Busy(R.string.busy_installing_textures)
            var installedName: String? = null
            try {
                // Returns the new pack's name and its entry count; progress shows whole megabytes
                // written.
                val (name, entries) = TexturePacks.installZip(app, uri) { written ->
                    busy = Busy(R.string.busy_installing_textures, "${written / (1024 * 1024)} MB")
                }
                installedName = name
                say(R.string.msg_texture_pack_installed, name, entries)
            } catch (e: TextureInstallException) {
                // NOT_ZIP and IO reuse the mod error strings; only EMPTY has a texture-specific
                // one.
                val res = when (e.reason) {
                    TextureInstallException.Reason.NOT_ZIP -> R.string.err_mod_not_zip
                    TextureInstallException.Reason.EMPTY -> R.string.err_texture_pack_empty
                    TextureInstallException.Reason.IO -> R.string.err_mod_io
                }
                say(res, e.message ?: "-")
            } finally {
                busy = null
            }
            // The list is refreshed first, then the new pack is selected on Main, which saves the
            // config and validates it.
            texturePacks = TexturePacks.list()
            installedName?.let { name ->
                withContext(Dispatchers.Main) { selectTexturePack(name) }
            }
        }
    }

    // ---------- ReNut: lista de arquivos faltando ----------

    /** Lê a lista de faltas do renut_support.txt. */
    fun getRenutMissing(): String {
        // Reads the file in the caller's thread. ["no", "a.bin"] gives "a.bin", ["no"] or a blank
        // second line gives "?", and any other first line, a missing file or an exception gives
        // "".
        return try {
            val f = File(AppPaths.appDir, "renut_support.txt")
            val lines = if (f.isFile) f.readLines() else emptyList()
            // 1ª linha "no" = sem suporte; a 2ª traz as faltas.
            if (lines.firstOrNull()?.trim() == "no") lines.getOrNull(1)?.trim().orEmpty().ifEmpty { "?" }
            else "" // desconhecido (ou compatível)
        } catch (_: Exception) { "" }
    }

    /**
     * Reopens the notice on request, whatever prefs says.
     */
    fun openGpuNotice() {
        showGpuNotice = true
    }

    /**
     * Dismissing records both the GPU and the Turnip notices as shown, so neither appears again on
     * its own.
     */
    fun dismissGpuNotice() {
        showGpuNotice = false
        prefs.gpuNoticeShown = true
        prefs.turnipNoticeShown = true
    }

    /** Resposta do aviso de tela pequena: usar a resolução da tela ou manter. */
    fun answerScreenResNotice(use: Boolean) {
        // Either answer records the notice as shown; only use = true switches the resolution to
        // SCREEN through updateConfig.
        showScreenResNotice = false
        prefs.screenResNoticeShown = true
        if (use) {
            updateConfig { it.copy(resolution = InternalResolution.SCREEN) }
        }
    }

    // ---------- Drivers ----------

    fun refreshDrivers() {
        // The installed list and the active directory are read in the same coroutine, so they are
        // published together.
        viewModelScope.launch(Dispatchers.IO) {
            installedDrivers = DriverRepository.installed()
            activeDriver = DriverRepository.activeDir()
        }
    }

    /** Carrega a lista de releases da fonte (online); por padrão, a fonte atual. */
    fun loadDriverReleases(source: DriverSource = driverSource) {
        // The source is assigned at once on the caller's thread, so the selection shows while the
        // fetch runs.
        driverSource = source
        viewModelScope.launch(Dispatchers.IO) {
            driverReleasesLoading = true
            driverReleasesError = false
            // On success the result replaces the list; a DriverException sets the error flag and
            // leaves an empty list; the finally clears loading in both cases.
            driverReleases = try {
                DriverRepository.fetchReleases(source)
            } catch (_: DriverException) {
                driverReleasesError = true
                emptyList()
            } finally {
                driverReleasesLoading = false
            }
        }
    }

    fun downloadDriver(asset: DriverAsset) {
        viewModelScope.launch(Dispatchers.IO) {
            busy = Busy(R.string.busy_downloading_driver, asset.name)
            try {
                // A total ≤ 0 gives a null fraction, as in the update download.
                val inst = DriverRepository.download(asset) { done, total ->
                    busy = Busy(R.string.busy_downloading_driver, asset.name,
                        if (total > 0) done.toFloat() / total else null)
                }
                say(R.string.msg_driver_installed, inst.name)
            } catch (e: DriverException) { say(driverError(e), e.message ?: "-") }
            finally { busy = null }
            // Refreshes after success or failure; refreshDrivers starts its own coroutine.
            refreshDrivers()
        }
    }

    fun importDriver(uri: Uri) {
        val app = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            // The display name query runs on IO here, and also serves as the name for the imported
            // driver.
            val name = displayName(uri)
            busy = Busy(R.string.busy_installing_driver, name)
            try {
                val inst = DriverRepository.importUri(app, uri, name)
                say(R.string.msg_driver_installed, inst.name)
            } catch (e: DriverException) { say(driverError(e), e.message ?: "-") }
            finally { busy = null }
            refreshDrivers()
        }
    }

    /**
     * NETWORK shares err_network with the app update download; each other reason has its own
     * driver string.
     */
    private fun driverError(e: DriverException) = when (e.reason) {
        DriverException.Reason.NO_LIBRARY -> R.string.err_driver_no_lib
        DriverException.Reason.NOT_ZIP -> R.string.err_driver_not_zip
        DriverException.Reason.NETWORK -> R.string.err_network
        DriverException.Reason.IO -> R.string.err_driver_io
    }

    fun activateDriver(d: InstalledDriver) {
        viewModelScope.launch(Dispatchers.IO) {
            // The alias points to the package-level activateDriver and avoids calling this member
            // again.
            doActivateDriver(d)
        }
    }

    /** "Usar driver do sistema": desativa o driver instalado e limpa o estado de boot. */
    fun useSystemDriver() {
        viewModelScope.launch(Dispatchers.IO) {
            // Order: deactivate the driver, clear the stored boot state, reset the failure field,
            // report, then re-read the driver list.
            DriverRepository.deactivate()
            prefs.clearDriverBootState()
            driverBootFailed = ""
            say(R.string.msg_driver_system)
            refreshDrivers()
        }
    }

    fun deleteDriver(d: InstalledDriver) {
        viewModelScope.launch(Dispatchers.IO) {
            // Deletes without a message and then re-reads the installed list and the active
            // directory.
            DriverRepository.delete(d)
            refreshDrivers()
        }
    }

    // ---------- Logs ----------

    fun exportLogs(context: Context) {
        // Passes context.applicationContext to LogExporter; its returned value fills the success
        // message.
        viewModelScope.launch(Dispatchers.IO) {
            busy = Busy(R.string.busy_exporting_logs)
            try {
                say(R.string.msg_logs_exported, LogExporter.export(context.applicationContext))
            } catch (e: Exception) {
                say(R.string.err_logs_export, e.message ?: "-")
            } finally {
                busy = null
            }
        }
    }

    companion object {
        /**
         * The action set on the home screen shortcut intent built in createShortcut.
         */
        const val PLAY_ACTION = "com.calrelix.dragonburst.PLAY"
    }
}
