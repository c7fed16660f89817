package mic.app.gastosdiarios_clasico.server;

/**
 * One backup id with its name: an account or a category, or, for backup_extras, a category
 * name together with an account name.
 */
class Value {

    private int id;
    private String name;
    private String nameAccount;

    Value(int id, String name) {
        this.id = id;
        this.name = name;
    }

    Value(int id, String category, String account) {
        this.id = id;
        this.name = category;
        this.nameAccount = account;
    }

    int getId() {
        return id;
    }

    String getName() {
        return name;
    }

    String getNameAccount() {
        return nameAccount;
    }
}
