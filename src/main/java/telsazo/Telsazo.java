/*
 * Runs a single-copy Swing window that switches a local filtering proxy on and off, edits the list
 * of allowed sites and puts each of those changes behind the guardian's password. main claims a
 * loopback lock port, builds the window on the Swing thread and calls comecar. comecar checks the
 * licence, creates the password on first run, clears a leftover system proxy and starts two loops:
 * a 400 ms Swing Timer that drains fila into the log pane, and the telsazo-vigia executor, whose
 * rondar re-points the system proxy while protection is on. ligar and parar switch the shared
 * ativo and proxy state, and the proxy thread reaches the UI only through fila.
 */
package telsazo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * O Telsazo.
 *
 * Com a proteção LIGADA o Telsazo liga o proxy do sistema apontando
 * para a porta local onde ele responde: o que está na lista abre, o
 * resto é barrado.
 *
 * Desligar pede a senha do responsável. A lista de sites também só
 * muda com a senha.
 */
public class Telsazo extends JFrame {

    /**
     * Port the ProxyServer listens on, and the same port handed to sys when pointing or checking
     * the system proxy, so rondar's check and ligar's setup agree.
     */
    public static final int PORTA = 8899;
    /** Trava de "uma cópia por vez". Outra porta, que o proxy nunca toca. */
    private static final int PORTA_TRAVA = 8898;

    /**
     * Timestamp format for log lines; it is used only from anotar, which every caller reaches on
     * the Swing thread.
     */
    private static final SimpleDateFormat HORA = new SimpleDateFormat("HH:mm:ss");

    /**
     * Holds the site list, the start-protected flag and the password; changes reach disk only when
     * gravar calls salvar.
     */
    private final Config cfg = new Config();
    private final Sistema sys = Sistema.doComputador();

    /**
     * Set by ligar once the server is created and cleared by parar; rondar and gravarLista treat
     * null as nothing running.
     */
    private ProxyServer proxy;
    /**
     * True only after ligar has started the server and pointed the system proxy; it makes ligar,
     * desativar and sair idempotent and tells rondar whether to act.
     */
    private boolean ativo;

    // --- estado de UI vivo ---
    private final DefaultListModel<String> listaModel = new DefaultListModel<>();
    /**
     * Displays listaModel, which is filled from cfg.sites once at build time and from then on is
     * the copy that gravarLista writes back.
     */
    private final JList<String> lista = new JList<>(listaModel);
    private final JTextField entradaSite = new JTextField();
    private final JTextPane registro = new JTextPane();

    private final Ui.Selo selo = new Ui.Selo();
    /**
     * Status line under the list that travarLista and destravarLista rewrite to show whether
     * editing is open.
     */
    private final JLabel aviso = Ui.texto("", 12, Font.PLAIN, Ui.FRACO);

    /**
     * Its checked state comes from sys in refletirArranque, not from cfg, so it follows what is
     * really registered for startup.
     */
    private final JCheckBox chkBoot = new JCheckBox("Ligar sozinho quando o computador liga");
    /**
     * Mirrors cfg.iniciarBloqueado; a click is kept only if the password is confirmed in
     * mudarInicio.
     */
    private final JCheckBox chkLiga = new JCheckBox("Abrir já protegido");

    private final Ui.Botao btLigar = new Ui.Botao("Ativar proteção", Ui.VERDE);
    private final Ui.Botao btDesligar = new Ui.Botao("Desativar", Ui.VERMELHO);
    private final Ui.Botao btCadeado = new Ui.Botao("Destravar lista", Ui.AZUL);
    /**
     * Add and remove stay disabled while the list is locked; travarLista and destravarLista switch
     * them together with the text field.
     */
    private final Ui.Botao btAdd = new Ui.Botao("Adicionar", Ui.AZUL);
    private final Ui.Botao btDel = new Ui.Botao("Remover", Ui.CINZA);

    /** O proxy roda noutra thread: cada acesso cruza daqui pra UI por esta fila. */
    private final ConcurrentLinkedQueue<String[]> fila = new ConcurrentLinkedQueue<>();

    /** Guarda-costas: garante o proxy de pé e o painel do sistema trancado. */
    private final ScheduledExecutorService guarda =
            Executors.newSingleThreadScheduledExecutor(r -> {
                // Each entry is a pair: a host plus "1" for allowed or "0" for blocked, or the
                // marker "__religado__" with an empty second field.
                Thread t = new Thread(r, "telsazo-vigia");
                // Daemon, so the watcher never keeps the JVM alive on its own; sair also calls
                // shutdownNow before exiting.
                t.setDaemon(true);
                return t;
            });

    /**
     * True only between a correct password in destravarLista and the next travarLista;
     * adicionarSite and removerSite check it again, so pressing Enter in the field cannot edit a
     * locked list.
     */
    private boolean destravou;

    public Telsazo() {
        super("Telsazo");
        // Closing goes through sair from the listener below, so while protection is on the window
        // cannot be closed without the password.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setIconImage(Ui.icone(64));
        setMinimumSize(new Dimension(880, 600));
        setSize(940, 660);
        setLocationRelativeTo(null);
        getContentPane().setBackground(Ui.FUNDO);
        // montar reads cfg.sites and cfg.iniciarBloqueado, which the field initializers have
        // already loaded.
        montar();

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) { sair(); }
            // Hides to the tray only where a tray exists; without one the window simply stays
            // minimized and can be restored normally.
            public void windowIconified(WindowEvent e) {
                // minimizou: some pra bandeja
                if (SystemTray.isSupported()) setVisible(false);
            }
        });
    }

    // ====================================================================
    //  Montagem da interface
    // ====================================================================

    private void montar() {
        // Header on top; below it the status card spans the width and the sites and log cards
        // share the middle in two equal columns.
        add(new Ui.Cabecalho(), BorderLayout.NORTH);

        JPanel corpo = new JPanel(new BorderLayout(0, 14));
        corpo.setOpaque(false);
        corpo.setBorder(BorderFactory.createEmptyBorder(16, 18, 18, 18));

        corpo.add(cartaoSituacao(), BorderLayout.NORTH);

        JPanel meio = new JPanel(new GridLayout(1, 2, 14, 0));
        meio.setOpaque(false);
        meio.add(cartaoSites());
        meio.add(cartaoRegistro());
        corpo.add(meio, BorderLayout.CENTER);

        add(corpo, BorderLayout.CENTER);
    }

    // ---------------- Card: o botão grande + opções ----------------

    private JComponent cartaoSituacao() {
        Ui.Cartao c = new Ui.Cartao();
        c.setLayout(new BorderLayout(16, 10));

        JPanel esq = new JPanel();
        esq.setOpaque(false);
        esq.setLayout(new BoxLayout(esq, BoxLayout.Y_AXIS));

        // Both options get the same transparent look; only their listeners differ.
        for (JCheckBox ck : new JCheckBox[]{chkBoot, chkLiga}) {
            ck.setOpaque(false);
            ck.setForeground(Ui.SUAVE);
            ck.setFont(Ui.fonte(12, Font.PLAIN));
            ck.setFocusPainted(false);
            esq.add(ck);
        }
        chkBoot.addActionListener(e -> mudarArranque());
        // chkBoot is left unset here because refletirArranque sets it from sys during comecar.
        chkLiga.setSelected(cfg.iniciarBloqueado);
        chkLiga.addActionListener(e -> mudarInicio());

        JPanel topo = new JPanel(new BorderLayout(0, 8));
        topo.setOpaque(false);
        topo.add(selo, BorderLayout.CENTER);
        topo.add(esq, BorderLayout.SOUTH);
        c.add(topo, BorderLayout.CENTER);

        JPanel dir = new JPanel();
        dir.setOpaque(false);
        dir.setLayout(new BoxLayout(dir, BoxLayout.X_AXIS));
        dir.add(btLigar);
        dir.add(Box.createHorizontalStrut(8));
        dir.add(btDesligar);
        dir.add(Box.createHorizontalStrut(8));
        Ui.Botao bSenha = new Ui.Botao("Trocar senha", Ui.CINZA);
        bSenha.addActionListener(e -> trocarSenha());
        dir.add(bSenha);

        c.add(dir, BorderLayout.EAST);

        btLigar.addActionListener(e -> ligar(true));
        // Activating asks for no password, but deactivating goes through desativar, which does.
        btDesligar.addActionListener(e -> desativar());
        return c;
    }

    // ---------------- Card: lista de sites ----------------

    private JComponent cartaoSites() {
        Ui.Cartao c = new Ui.Cartao();
        c.setLayout(new BorderLayout(0, 10));

        JPanel cabec = new JPanel(new BorderLayout());
        cabec.setOpaque(false);
        JPanel titulos = new JPanel();
        titulos.setOpaque(false);
        titulos.setLayout(new BoxLayout(titulos, BoxLayout.Y_AXIS));
        titulos.add(Ui.texto("Sites liberados", 15, Font.BOLD, Ui.TEXTO));
        titulos.add(Ui.texto("Só estes abrem. O resto o Telsazo barra.", 12,
                Font.PLAIN, Ui.SUAVE));
        cabec.add(titulos, BorderLayout.WEST);
        cabec.add(btCadeado, BorderLayout.EAST);
        // The lock button toggles: unlocking needs the password, relocking does not.
        btCadeado.addActionListener(e -> destravarLista());
        c.add(cabec, BorderLayout.NORTH);

        lista.setBackground(Ui.CAMPO);
        lista.setForeground(Ui.TEXTO);
        lista.setFont(Ui.mono(14));
        lista.setSelectionBackground(Ui.AZUL);
        lista.setSelectionForeground(Color.WHITE);
        lista.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        lista.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        // One-time copy from the config; later edits change listaModel first and gravarLista
        // pushes them back to cfg and the proxy.
        cfg.sites.forEach(listaModel::addElement);

        JScrollPane rolagem = new JScrollPane(lista);
        rolagem.setBorder(BorderFactory.createLineBorder(Ui.BORDA));
        rolagem.getViewport().setBackground(Ui.CAMPO);
        c.add(rolagem, BorderLayout.CENTER);

        JPanel rodape = new JPanel(new BorderLayout(8, 8));
        rodape.setOpaque(false);

        JPanel linhaAdd = new JPanel(new BorderLayout(8, 0));
        linhaAdd.setOpaque(false);
        entradaSite.setBackground(Ui.CAMPO);
        entradaSite.setForeground(Ui.TEXTO);
        entradaSite.setCaretColor(Ui.TEXTO);
        entradaSite.setFont(Ui.mono(14));
        entradaSite.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Ui.BORDA),
                BorderFactory.createEmptyBorder(9, 10, 9, 10)));
        // Enter in the field and the Add button share one path, so both obey the same lock and
        // validation.
        entradaSite.addActionListener(e -> adicionarSite());
        linhaAdd.add(entradaSite, BorderLayout.CENTER);
        linhaAdd.add(btAdd, BorderLayout.EAST);
        btAdd.addActionListener(e -> adicionarSite());
        rodape.add(linhaAdd, BorderLayout.NORTH);

        JPanel linhaCad = new JPanel(new BorderLayout());
        linhaCad.setOpaque(false);
        linhaCad.add(aviso, BorderLayout.CENTER);
        linhaCad.add(btDel, BorderLayout.EAST);
        btDel.addActionListener(e -> removerSite());
        rodape.add(linhaCad, BorderLayout.SOUTH);
        c.add(rodape, BorderLayout.SOUTH);

        return c;
    }

    // ---------------- Card: o registro ----------------

    private JComponent cartaoRegistro() {
        Ui.Cartao c = new Ui.Cartao();
        c.setLayout(new BorderLayout(0, 10));

        JPanel cabec = new JPanel();
        cabec.setOpaque(false);
        cabec.setLayout(new BoxLayout(cabec, BoxLayout.Y_AXIS));
        cabec.add(Ui.texto("O que está acontecendo", 15, Font.BOLD, Ui.TEXTO));
        cabec.add(Ui.texto("Em vermelho, o que foi barrado agora.", 12, Font.PLAIN, Ui.SUAVE));
        c.add(cabec, BorderLayout.NORTH);

        registro.setEditable(false);
        registro.setBackground(Ui.CAMPO);
        registro.setFont(Ui.mono(12));
        registro.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        // Named styles that anotar looks up by name: "ok" for allowed hosts, "bloq" for blocked
        // ones and wrong passwords, "aviso" for notices and "normal" when no style is given.
        StyleConstants.setForeground(registro.addStyle("ok", null), Ui.VERDE);
        StyleConstants.setForeground(registro.addStyle("bloq", null), new Color(0xE07B7B));
        StyleConstants.setForeground(registro.addStyle("aviso", null), new Color(0xDDA65B));
        StyleConstants.setForeground(registro.addStyle("normal", null), Ui.SUAVE);

        JScrollPane rolagem = new JScrollPane(registro);
        rolagem.setBorder(BorderFactory.createLineBorder(Ui.BORDA));
        rolagem.getViewport().setBackground(Ui.CAMPO);
        c.add(rolagem, BorderLayout.CENTER);

        return c;
    }

    // ====================================================================
    //  Ciclo de vida
    // ====================================================================

    private void comecar() {
        // A licença é a primeira barreira: sem ela, o Telsazo nem abre.
        if (!Licenca.ativado() && !pedirLicenca()) {
            // Without a licence the app exits before touching the proxy, the password or the site
            // list.
            dispose();
            System.exit(0);
            return;
        }

        // primeira execução: cria a senha antes de qualquer outra coisa
        if (!cfg.temSenha()) criarSenha();

        // The list starts locked and the badge starts in the off state before any protection is
        // switched on.
        travarLista();
        atualizarSelo();
        refletirArranque();

        // Configurado para abrir desligado, mas o proxy ficou ligado de uma
        // execução anterior: desliga o proxy.
        if (!cfg.iniciarBloqueado && sys.proxyAtivo(PORTA)) {
            sys.desligarProxy();
            anotar("Sobra de uma execução anterior: proxy desligado.", "aviso");
        }

        // o registro cresce enquanto o proxy cospe eventos da outra thread
        new Timer(400, e -> escoarFila()).start();

        // guarda-costas: religa o proxy se alguém desligar
        guarda.scheduleWithFixedDelay(this::rondar, 3, 3, TimeUnit.SECONDS);

        // The tray is prepared after the watcher starts; if it fails, the window keeps working
        // without it.
        prepararBandeja();

        // Starting protected passes false so no confirmation dialog appears at login.
        if (cfg.iniciarBloqueado) ligar(false);
        else anotar("Telsazo pronto. Clique em \"Ativar proteção\".", "aviso");
    }

    /**
     * Runs on the telsazo-vigia thread, never on the Swing thread. It reports to the UI only
     * through fila. With a fixed delay of 3 s, a proxy switched off by hand comes back at most
     * about 3 s after the previous check ends. It shares a lock with parar, so a pass never
     * re-points the system proxy after parar has switched it off.
     */
    private synchronized void rondar() {
        // Nothing to guard before ligar succeeds or after parar has cleared the state.
        if (!ativo || proxy == null) return;
        if (!sys.proxyAtivo(PORTA)) {
            sys.ligarProxy(PORTA);
            sys.travarPainel(true);
            // The watcher must not touch Swing, so it leaves a marker that escoarFila later turns
            // into a log line.
            fila.add(new String[]{"__religado__", ""});
        }
    }

    private void ligar(boolean confirmar) {
        if (ativo) return;
        // The callback runs on the proxy's own thread and only queues; cfg.sites is handed over
        // now, and later edits reach the proxy through setSites in gravarLista.
        proxy = new ProxyServer(PORTA, cfg.sites, (host, liberado) ->
                fila.add(new String[]{host, liberado ? "1" : "0"}));
        try {
            proxy.iniciar();
        } catch (IOException ex) {
            // A bind failure leaves proxy null and ativo false, so rondar and parar find nothing
            // to act on and the system proxy is never pointed at a dead port.
            proxy = null;
            erro("Não consegui abrir a porta " + PORTA + ".\n\n"
                    + ex.getMessage()
                    + "\n\nO Telsazo já está aberto em outra janela?");
            return;
        }
        // The system proxy is pointed only after the server is listening, so traffic is never sent
        // to the port before it answers.
        sys.ligarProxy(PORTA);
        // A false result only adds a warning to the log; rondar still re-points the proxy every 3
        // s if it is switched off.
        boolean trancou = sys.travarPainel(true);
        ativo = true;

        anotar("Proteção ATIVADA — " + cfg.sites.size() + " site(s) liberado(s).", "aviso");
        if (!trancou)
            anotar("A tela de proxy do " + sys.nome() + " continua acessível. "
                    + "O Telsazo religa sozinho em até 3 segundos.", "aviso");
        atualizarSelo();
        if (confirmar) aviso("Proteção ativada", "Agora só os sites da lista abrem neste computador.");
    }

    private void desativar() {
        if (!ativo) return;
        // A cancelled or wrong password leaves protection on; pedirSenha has already logged a
        // wrong attempt.
        if (!pedirSenha("Desativar a proteção")) return;
        parar();
        anotar("Proteção DESATIVADA pelo responsável.", "aviso");
    }

    private synchronized void parar() {
        // A watcher pass under way ends before this runs; ativo is cleared first so later passes,
        // which check it, no longer re-point the system proxy. The system proxy is then
        // turned off before the server stops, so traffic is never sent to a port that has gone
        // quiet.
        ativo = false;
        sys.desligarProxy();
        sys.travarPainel(false);
        if (proxy != null) {
            proxy.parar();
            proxy = null;
        }
        atualizarSelo();
    }

    private void sair() {
        // While protection is on, exiting needs both the password and a confirmation, then runs
        // parar so the system proxy is not left pointing at a port that will close.
        if (ativo) {
            if (!pedirSenha("Fechar o Telsazo")) return;
            if (JOptionPane.showConfirmDialog(this,
                    "Fechar o Telsazo libera a internet neste computador.\nSair mesmo?",
                    "Sair", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)
                    != JOptionPane.YES_OPTION) return;
            parar();
        }
        // Stops the watcher so no pass can re-point the proxy between parar and exit.
        guarda.shutdownNow();
        dispose();
        System.exit(0);
    }

    // ====================================================================
    //  Lista de sites
    // ====================================================================

    private void destravarLista() {
        // Unlocking needs the password, but locking again is free.
        if (destravou) {                 // já aberta: fechar é livre
            travarLista();
            return;
        }
        // On success, the field and both buttons are enabled together and focus moves to the field
        // for typing.
        if (!pedirSenha("Destravar a lista de sites")) return;
        destravou = true;
        btCadeado.setText("Travar lista");
        entradaSite.setEnabled(true);
        btAdd.setEnabled(true);
        btDel.setEnabled(true);
        aviso.setText("Lista destravada — as mudanças valem na hora.");
        entradaSite.requestFocusInWindow();
        anotar("Lista destravada pelo responsável.", "aviso");
    }

    private void travarLista() {
        // Also clears the text field, so a half-typed site does not show up when the list is
        // unlocked later.
        destravou = false;
        btCadeado.setText("Destravar lista");
        entradaSite.setEnabled(false);
        btAdd.setEnabled(false);
        btDel.setEnabled(false);
        entradaSite.setText("");
        aviso.setText("Lista trancada. Precisa da senha para mudar.");
    }

    private void adicionarSite() {
        // Guards Enter in the field as well as the button, since the field's action listener stays
        // attached while it is disabled.
        if (!destravou) return;
        // Config.normalizar returns null for input it cannot turn into a site, which is reported
        // as an error and leaves the list as it was.
        String s = Config.normalizar(entradaSite.getText());
        if (s == null) {
            erro("Não entendi esse endereço.\n\nEscreva algo como: wikipedia.org");
            return;
        }
        // The duplicate check runs on the normalized form, so input that normalizes to an entry
        // already in the list is refused and the field is cleared.
        if (listaModel.contains(s)) {
            erro("O site " + s + " já está na lista.");
            entradaSite.setText("");
            return;
        }
        listaModel.addElement(s);
        entradaSite.setText("");
        // Saves at once and, if the proxy is running, switches it to the new list without a
        // restart.
        gravarLista();
        anotar("Liberado: " + s, "aviso");
    }

    private void removerSite() {
        if (!destravou) return;
        List<String> sel = lista.getSelectedValuesList();
        if (sel.isEmpty()) {
            erro("Escolha na lista o site que quer tirar.");
            return;
        }
        // Blocks removing every entry: with 3 sites and all 3 selected, 3 >= 3 fails, so at least
        // one site always stays allowed.
        if (sel.size() >= listaModel.size()) {
            erro("Deixe pelo menos um site liberado.");
            return;
        }
        if (JOptionPane.showConfirmDialog(this,
                "Tirar da lista: " + String.join(", ", sel) + "?",
                "Remover", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)
                != JOptionPane.YES_OPTION) return;
        // Removal happens only after confirmation; each selected value is removed from the model
        // by equality.
        sel.forEach(listaModel::removeElement);
        gravarLista();
        anotar("Bloqueado de novo: " + String.join(", ", sel), "aviso");
    }

    /** Reflete a JList na config e manda o proxy usar a nova lista já. */
    private void gravarLista() {
        // LinkedHashSet drops duplicates but keeps the display order, so cfg.sites matches what
        // the user sees.
        Set<String> uniq = new LinkedHashSet<>();
        for (int i = 0; i < listaModel.size(); i++) uniq.add(listaModel.get(i));
        // A new list object is assigned, and the running proxy receives that same object through
        // setSites.
        cfg.sites = new ArrayList<>(uniq);
        if (proxy != null) proxy.setSites(cfg.sites);
        gravar();
    }

    // ====================================================================
    //  Arranque
    // ====================================================================

    private void mudarInicio() {
        // The click has already toggled the box, so on a cancelled or wrong password the box is
        // set back to its previous state and the config is left unchanged.
        boolean quer = chkLiga.isSelected();
        if (!pedirSenha("Mudar como o Telsazo abre")) {
            chkLiga.setSelected(!quer);
            return;
        }
        cfg.iniciarBloqueado = quer;
        gravar();
    }

    private void refletirArranque() {
        // If startup is registered for all users, the per-user box is disabled and relabeled, so
        // it cannot be switched from this screen.
        boolean paraTodos = sys.arranqueParaTodos();
        chkBoot.setSelected(sys.arranqueLigado());
        chkBoot.setEnabled(!paraTodos);
        if (paraTodos)
            chkBoot.setText("Ligar sozinho quando o computador liga (já ligado pelo instalador, para todos os usuários)");
    }

    private void mudarArranque() {
        boolean quer = chkBoot.isSelected();
        if (!pedirSenha(quer ? "Ligar o Telsazo junto com o computador"
                : "Deixar de ligar junto com o computador")) {
            // Password refused: undoes the click so the box still matches the real startup state.
            chkBoot.setSelected(!quer);
            return;
        }
        // Turning startup off does not check for failure; refletirArranque re-reads sys
        // afterwards, so the box shows whatever really took effect.
        if (!quer) {
            sys.desligarArranque();
            anotar("O Telsazo não sobe mais sozinho com o computador.", "aviso");
            refletirArranque();
            return;
        }
        // On failure the box is unchecked again and the user is sent to the installer instead.
        if (!sys.ligarArranque()) {
            chkBoot.setSelected(false);
            erro("Não consegui registrar o arranque automático.\n\n"
                    + "Use o instalador: ele liga para todos os usuários do computador.");
            return;
        }
        anotar("O Telsazo vai subir sozinho em todo login deste usuário.", "aviso");
        refletirArranque();

        // Offers to start protected only when that is not already set; accepting updates cfg, the
        // checkbox and the file together.
        if (!cfg.iniciarBloqueado && JOptionPane.showConfirmDialog(this,
                "Pronto: o Telsazo abre sozinho quando o computador liga.\n\n"
                        + "Quer que ele já suba protegendo, sem ninguém precisar clicar?",
                "Ligar junto com o computador",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
            cfg.iniciarBloqueado = true;
            chkLiga.setSelected(true);
            gravar();
            anotar("A partir do próximo login ele já abre protegendo.", "aviso");
        }
    }

    // ====================================================================
    //  Senha e primeira execução
    // ====================================================================

    private void gravar() {
        // salvar returns null on success or error text; on failure the change lives only in memory
        // until the program closes.
        String err = cfg.salvar();
        if (err != null)
            erro("Não consegui salvar em:\n" + cfg.arquivo()
                    + "\n\nA mudança vale só até fechar o programa.\n"
                    + "Para gravar de vez, abra o Telsazo com o botão direito >\n"
                    + "\"Executar como administrador\".\n\n" + err);
    }

    private void criarSenha() {
        // The only way out of this loop is a confirmed password: cancelling either prompt makes
        // pedirTexto return null, which shows the error and asks again.
        while (true) {
            char[] a = pedirTexto("Bem-vindo ao Telsazo",
                    "Crie a senha do responsável.\n"
                            + "Sem ela qualquer aluno desliga a proteção.");
            // At least 4 characters: "abc" is refused, "abcd" is accepted.
            if (a == null || a.length < 4) {
                erro("Use uma senha de pelo menos 4 caracteres.");
                continue;
            }
            char[] b = pedirTexto("Bem-vindo ao Telsazo", "Digite a senha de novo:");
            // Both entries are compared as char arrays, so a mismatch, or cancelling the second
            // prompt, restarts from the first prompt.
            if (b == null || !Arrays.equals(a, b)) {
                erro("As duas senhas são diferentes. Vamos de novo.");
                continue;
            }
            cfg.definirSenha(a);
            gravar();
            aviso("Senha criada", "Guarde bem essa senha: ela é a única forma de\n"
                    + "desligar o Telsazo ou mudar a lista de sites.");
            return;
        }
    }

    private void trocarSenha() {
        // Needs the current password first; unlike criarSenha, cancelling or a mismatch just
        // returns and keeps the old password.
        if (!pedirSenha("Trocar a senha")) return;
        char[] a = pedirTexto("Trocar a senha", "Nova senha:");
        if (a == null || a.length < 4) {
            erro("Use uma senha de pelo menos 4 caracteres.");
            return;
        }
        char[] b = pedirTexto("Trocar a senha", "Digite a nova senha de novo:");
        if (b == null || !Arrays.equals(a, b)) {
            erro("As duas senhas são diferentes.");
            return;
        }
        cfg.definirSenha(a);
        gravar();
        aviso("Pronto", "Senha trocada.");
    }

    private boolean pedirSenha(String motivo) {
        char[] t = pedirTexto(motivo, "Senha do responsável:");
        // Cancelling returns false quietly; only a wrong password is logged, in the "bloq" style,
        // and shown as an error.
        if (t == null) return false;
        if (cfg.conferirSenha(t)) return true;
        anotar("Senha errada em: " + motivo, "bloq");
        erro("Senha incorreta.");
        return false;
    }

    // ====================================================================
    //  Licença
    // ====================================================================

    /**
     * Tela de ativação. O responsável copia o código do computador, passa
     * para o vendedor e volta com os 12 números.
     */
    private boolean pedirLicenca() {
        // Without the machine code, activation is impossible, so this returns false and comecar
        // exits.
        String codigo = Licenca.codigoDoComputador();
        if (codigo == null) {
            erro("Não consegui ler o código deste computador.\n\nSem ele não dá para "
                    + "ativar o Telsazo. Fale com quem vendeu o programa.");
            return false;
        }

        // The dialog is rebuilt on each attempt; it returns only on cancel or when Licenca.salvar
        // accepts the key.
        while (true) {
            JPanel corpo = new JPanel();
            corpo.setLayout(new BoxLayout(corpo, BoxLayout.Y_AXIS));

            JLabel aviso = new JLabel("<html>Passe o código abaixo para quem te vendeu o Telsazo.<br>"
                    + "Ele devolve os <b>12 números</b> que liberam este computador.</html>");
            aviso.setFont(Ui.fonte(14, Font.PLAIN));
            aviso.setAlignmentX(LEFT_ALIGNMENT);
            corpo.add(aviso);
            corpo.add(Box.createVerticalStrut(14));

            JLabel rotuloCodigo = new JLabel("Código deste computador:");
            rotuloCodigo.setFont(Ui.fonte(12, Font.PLAIN));
            rotuloCodigo.setAlignmentX(LEFT_ALIGNMENT);
            corpo.add(rotuloCodigo);

            JPanel linhaCodigo = new JPanel(new BorderLayout(10, 0));
            linhaCodigo.setAlignmentX(LEFT_ALIGNMENT);
            linhaCodigo.setMaximumSize(new Dimension(420, 44));
            JLabel numeroCodigo = new JLabel(codigo);
            numeroCodigo.setFont(new Font("Consolas", Font.BOLD, 26));
            linhaCodigo.add(numeroCodigo, BorderLayout.CENTER);
            JButton copiar = new JButton("Copiar");
            // Copies the same code shown on screen to the system clipboard.
            copiar.addActionListener(e ->
                    Toolkit.getDefaultToolkit().getSystemClipboard()
                            .setContents(new StringSelection(codigo), null));
            linhaCodigo.add(copiar, BorderLayout.EAST);
            corpo.add(linhaCodigo);

            corpo.add(Box.createVerticalStrut(14));

            JLabel rotuloChave = new JLabel("Os 12 números:");
            rotuloChave.setFont(Ui.fonte(12, Font.PLAIN));
            rotuloChave.setAlignmentX(LEFT_ALIGNMENT);
            corpo.add(rotuloChave);

            JTextField chave = new JTextField(18);
            chave.setFont(new Font("Consolas", Font.BOLD, 20));
            chave.setMaximumSize(new Dimension(420, 40));
            chave.setAlignmentX(LEFT_ALIGNMENT);
            corpo.add(chave);

            corpo.add(Box.createVerticalStrut(10));
            JLabel rotuloNome = new JLabel("Nome do responsável ou do local (opcional):");
            rotuloNome.setFont(Ui.fonte(12, Font.PLAIN));
            rotuloNome.setAlignmentX(LEFT_ALIGNMENT);
            corpo.add(rotuloNome);

            JTextField nome = new JTextField(18);
            nome.setFont(Ui.fonte(14, Font.PLAIN));
            nome.setMaximumSize(new Dimension(420, 34));
            nome.setAlignmentX(LEFT_ALIGNMENT);
            corpo.add(nome);

            // Queued so the focus request runs after the modal dialog is showing, which puts the
            // cursor in the key field.
            SwingUtilities.invokeLater(chave::requestFocusInWindow);

            int resposta = JOptionPane.showConfirmDialog(this, corpo, "Ativar o Telsazo",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (resposta != JOptionPane.OK_OPTION) return false;

            // salvar returns null when the key is accepted, or the message to show before asking
            // again.
            String erro = Licenca.salvar(chave.getText(), nome.getText());
            if (erro == null) {
                aviso("Telsazo ativado", "Pronto! Este computador está liberado para sempre.");
                return true;
            }
            erro(erro);              // e o laço pede de novo
        }
    }

    private char[] pedirTexto(String titulo, String texto) {
        // A password field hides the typing and returns char[], which the callers compare with
        // Arrays.equals or pass to cfg.
        JPasswordField campo = new JPasswordField(18);
        campo.setFont(Ui.fonte(14, Font.PLAIN));
        JPanel corpo = new JPanel(new BorderLayout(0, 10));
        // Newlines become <br> because the label renders the text as HTML.
        corpo.add(new JLabel("<html>" + texto.replace("\n", "<br>") + "</html>"), BorderLayout.NORTH);
        corpo.add(campo, BorderLayout.CENTER);
        SwingUtilities.invokeLater(campo::requestFocusInWindow);
        int r = JOptionPane.showConfirmDialog(this, corpo, titulo,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (r != JOptionPane.OK_OPTION) return null;
        char[] t = campo.getPassword();
        // An empty entry counts the same as cancelling, so callers only have to handle null.
        return t.length == 0 ? null : t;
    }

    // ====================================================================
    //  UI
    // ====================================================================

    private void atualizarSelo() {
        // The badge and both buttons always follow ativo, so only one of Activate and Deactivate
        // is enabled at a time.
        if (ativo) selo.mostrar("PROTEGIDO — só a lista passa", Ui.VERDE);
        else selo.mostrar("DESLIGADO — a internet está livre", new Color(0xDDA65B));
        btLigar.setEnabled(!ativo);
        btDesligar.setEnabled(ativo);
        btDesligar.setText(ativo ? "Desativar (senha)" : "Desativar");
    }

    /** Passa as notas do proxy (outra thread) para o registro (esta thread). */
    private void escoarFila() {
        Set<String> lote = new LinkedHashSet<>();   // some repetição de uma rajada
        // At most 400 entries per 400 ms tick, so a burst cannot freeze the UI; with 1000 queued,
        // the rest wait for the next two ticks.
        for (int i = 0; i < 400; i++) {
            String[] it = fila.poll();
            if (it == null) break;
            // Entries are joined into one string so the set collapses repeats: "a.com 0", "a.com
            // 0", "b.org 1" in one batch log two lines.
            lote.add(it[0] + " " + it[1]);
        }
        for (String linha : lote) {
            // The -1 limit keeps a trailing empty field, so "__religado__ " still splits into two
            // parts.
            String[] p = linha.split(" ", -1);
            if ("__religado__".equals(p[0])) {
                anotar("Tentaram desligar o proxy — o Telsazo religou.", "aviso");
            } else {
                // Only "1" means allowed; anything else is logged as blocked.
                boolean ok = "1".equals(p[1]);
                anotar((ok ? "liberado   " : "BLOQUEADO  ") + p[0], ok ? "ok" : "bloq");
            }
        }
    }

    private void anotar(String texto, String estilo) {
        StyledDocument doc = registro.getStyledDocument();
        // A null style falls back to "normal".
        Style st = registro.getStyle(estilo == null ? "normal" : estilo);
        try {
            // At 120001 characters the oldest 40000 are cut, leaving 80001 before the new line is
            // added.
            if (doc.getLength() > 120000) doc.remove(0, 40000);   // o registro não cresce pra sempre
            doc.insertString(doc.getLength(), "[" + HORA.format(new Date()) + "] " + texto + "\n", st);
            // Keeps the view scrolled to the newest line.
            registro.setCaretPosition(doc.getLength());
        } catch (BadLocationException ignorado) {}
    }

    private void erro(String msg) {
        JOptionPane.showMessageDialog(this, msg, "Telsazo", JOptionPane.WARNING_MESSAGE);
    }

    private void aviso(String titulo, String msg) {
        JOptionPane.showMessageDialog(this, msg, titulo, JOptionPane.INFORMATION_MESSAGE);
    }

    // ====================================================================
    //  System tray
    // ====================================================================

    private void prepararBandeja() {
        // Without tray support, minimizing keeps the window minimized, as the constructor's
        // listener checks the same condition.
        if (!SystemTray.isSupported()) return;
        try {
            PopupMenu menu = new PopupMenu();
            MenuItem abrir = new MenuItem("Abrir o Telsazo");
            abrir.addActionListener(e -> mostrarJanela());
            menu.add(abrir);

            TrayIcon icone = new TrayIcon(Ui.icone(16),
                    "Telsazo — o guardião das portas da internet", menu);
            icone.setImageAutoSize(true);
            // The icon's default action and the menu item both bring the window back.
            icone.addActionListener(e -> mostrarJanela());
            SystemTray.getSystemTray().add(icone);
        } catch (Exception ignorado) {
            // sem bandeja, seguimos: a janela continua existindo
        }
    }

    private void mostrarJanela() {
        // Undoes both a tray hide and a minimize before bringing the window to the front.
        setVisible(true);
        setExtendedState(NORMAL);
        toFront();
        requestFocus();
    }

    // ====================================================================
    //  Uma cópia por vez
    // ====================================================================

    /** Tenta virar a dona da trava. Devolve null se outra cópia já a tem. */
    private static ServerSocket travar() {
        try {
            ServerSocket s = new ServerSocket();
            s.setReuseAddress(false);    // outra cópia precisa falhar no bind, não observar
            // Bound only on loopback, with a backlog of 8 pending connections from later launches.
            s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORTA_TRAVA), 8);
            return s;
        } catch (IOException ocupada) {
            // Any bind failure, including a busy port, is read as another copy holding the lock.
            return null;
        }
    }

    /** Avisa a cópia aberta e sai: quem abriu "duas vezes" quer ver a janela. */
    private static void chamarCopiaAberta() {
        try (Socket s = new Socket()) {
            // The connection itself is the signal; nothing is sent, and the wait is at most 2000
            // ms.
            s.connect(new InetSocketAddress("127.0.0.1", PORTA_TRAVA), 2000);
        } catch (IOException ignorado) {
            // sem resposta: sair resolve do mesmo jeito
        }
    }

    /** Thread presa no accept: é ela que desperta a janela quando alguém tenta abrir de novo. */
    private void ouvirOutraCopia(ServerSocket trava) {
        Thread t = new Thread(() -> {
            while (true) {
                // Each connection is closed as soon as it is accepted; the only effect is showing
                // the window.
                try (Socket s = trava.accept()) {
                    // Hands the work to the Swing thread, since this accept thread must not touch
                    // the frame.
                    SwingUtilities.invokeLater(this::mostrarJanela);
                } catch (IOException morreu) {
                    return;              // trava fechada: o app está encerrando
                }
            }
        }, "telsazo-trava");
        // Daemon, so the blocked accept does not keep the JVM alive after exit.
        t.setDaemon(true);
        t.start();
    }

    // ====================================================================
    //  Entrada
    // ====================================================================

    public static void main(String[] args) {
        // já existe uma cópia aberta: chama a janela dela e vai embora
        ServerSocket trava = travar();
        // The second launch only wakes the first copy and ends without building any UI.
        if (trava == null) {
            chamarCopiaAberta();
            return;
        }

        // botões dos diálogos em português
        UIManager.put("OptionPane.yesButtonText", "Sim");
        UIManager.put("OptionPane.noButtonText", "Não");
        UIManager.put("OptionPane.okButtonText", "OK");
        UIManager.put("OptionPane.cancelButtonText", "Cancelar");
        try {
            // If the system look cannot be loaded, Swing's default is kept.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignorado) {}

        // The window is shown before comecar so its dialogs have a visible parent; ouvirOutraCopia
        // starts only after comecar returns, so until then a second launch's connection waits in
        // the lock's backlog.
        SwingUtilities.invokeLater(() -> {
            Telsazo app = new Telsazo();
            app.setVisible(true);
            app.comecar();
            app.ouvirOutraCopia(trava);
        });
    }

    /** Monta a janela sem iniciar o app. */
    static Telsazo paraTeste() { return new Telsazo(); }
    /**
     * Returns the window's icon image at 64 pixels, wrapped as an ImageIcon.
     */
    ImageIcon iconeDaJanela() { return new ImageIcon(Ui.icone(64)); }
}
