package telsazo;

/**
 * O "controle remoto" por trás do Telsazo: uma interface com tudo que o programa
 * precisa mandar o sistema operacional fazer — ligar/desligar o proxy de rede,
 * travar o painel de configurações, e ligar/desligar o início automático.
 *
 * <p>Cada plataforma fala uma língua diferente (Linux usa gsettings e arquivos
 * .desktop; Mac usa networksetup e plist), mas aqui dentro tudo vira só três
 * verbos: <em>ligar</em>, <em>desligar</em> e <em>perguntar como estão</em>.
 *
 * <p>Para descobrir quem você é, use a fábrica {@link #doComputador()}. Ela olha
 * o nome do sistema operacional (a propriedade {@code os.name} da JVM) e devolve
 * o ajudante certo ({@code SistemaWindows}, {@code SistemaMac} ou
 * {@code SistemaLinux}).
 */
public interface Sistema {

    /** Nome bonito do sistema, para mostrar na janela ("Windows", "macOS", ...). */
    String nome();

    /** Liga o proxy do sistema apontando para a "porta" do Telsazo. */
    void ligarProxy(int porta);

    /** Desliga o proxy do sistema, devolvendo a internet ao estado normal. */
    void desligarProxy();

    /** Diz se o proxy do sistema está ligado apontando justamente para esta porta. */
    boolean proxyAtivo(int porta);

    /**
     * Tranca o painel de configurações de proxy. No Linux e no macOS não há
     * coisa trancada para mexer, por isso retorna {@code false}.
     */
    boolean travarPainel(boolean travado);

    /** Verdadeiro se o início automático está instalado para todos os usuários. */
    boolean arranqueParaTodos();

    /** Verdadeiro se o programa está cadastrado para abrir junto a máquina ligar. */
    boolean arranqueLigado();

    /** Liga o início automático. Se conseguiu, retorna {@code true}. */
    boolean ligarArranque();

    /** Desliga o início automático (apaga o registro/atalho/agente). */
    void desligarArranque();

    /**
     * A fábrica. Identifica o sistema operacional subjacente e devolve o ajudante
     * certo.
     */
    static Sistema doComputador() {
        // An absent property gives "", which falls through to Linux. Lowercasing lets "Windows 11"
        // start with "win"; a name that only contains it, such as "Darwin", goes on to the Mac test.
        String so = System.getProperty("os.name", "").toLowerCase();
        if (so.startsWith("win")) {
            return new SistemaWindows();
        }
        if (so.contains("mac") || so.contains("darwin")) {
            return new SistemaMac();
        }
        // Any name not matched above, known or not, lands here.
        return new SistemaLinux(); // Linux, BSD e cia já vêm por esta porta
    }

    /**
     * Descobre o caminho do programa em execução (o comando do processo atual,
     * seja o {@code java} ou um binário nativo).
     *
     * @return o caminho ou {@code null} se não aparecer
     */
    static String caminhoDoPrograma() {
        // The command can be unavailable. Callers get null, and both ligarArranque versions then
        // return false.
        return ProcessHandle.current().info().command().orElse(null);
    }
}
