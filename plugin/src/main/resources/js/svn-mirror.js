// Mirror page: polls the scope's state (CRLF-separated JSON diffs) and posts the commands.
// The server writes strings URL-encoded (SgJsonStringEncodingAdapter): dec/enc convert them.
(function () {
    var state = null;

    function walk(value, fn) {
        if (typeof value === 'string') return fn(value);
        if (value === null || typeof value !== 'object') return value;
        var copy = value instanceof Array ? [] : {};
        for (var key in value) copy[key] = walk(value[key], fn);
        return copy;
    }
    function dec(value) {
        return walk(value, function (s) {
            try { return decodeURIComponent(s.replace(/\+/g, ' ')); } catch (e) { return s; }
        });
    }
    function enc(value) {
        return walk(value, function (s) { return encodeURIComponent(s).replace(/'/g, '%27'); });
    }

    // A diff holds changed properties only; 2E+2048 (Infinity here) marks a removed one.
    function merge(target, diff) {
        if (target === null || typeof target !== 'object' || target instanceof Array ||
            diff === null || typeof diff !== 'object' || diff instanceof Array) return diff;
        for (var key in diff) {
            if (diff[key] === Infinity) delete target[key];
            else target[key] = merge(target[key], diff[key]);
        }
        return target;
    }

    function post(command, body, onText, onDone) {
        var xhr = new XMLHttpRequest();
        var seen = 0;
        xhr.open('POST', location.pathname + '?command=' + encodeURIComponent(command));
        xhr.onreadystatechange = function () {
            if (xhr.readyState < 3) return;
            var end = xhr.responseText.lastIndexOf('\r\n');
            if (onText && end >= seen) {
                var lines = xhr.responseText.substring(seen, end).split('\r\n');
                seen = end + 2;
                for (var i = 0; i < lines.length; i++) if (lines[i]) onText(JSON.parse(lines[i]));
            }
            if (xhr.readyState === 4 && onDone) onDone(xhr);
        };
        xhr.send(body);
    }

    function poll() {
        var longPoll = document.getElementById('svn-mirror').getAttribute('data-long-poll') === 'true';
        post('poll', null, function (diff) {
            if (diff.error !== undefined) {
                document.getElementById('svn-mirror-state').textContent = dec(diff.error);
                return;
            }
            var first = state === null;
            state = merge(state, diff);
            document.getElementById('svn-mirror-state').textContent = JSON.stringify(dec(state), null, 2);
            var data = document.getElementById('svn-mirror-form').elements.data;
            if (first && state.data) {
                var settings = dec(state.data);
                delete settings.defaults;
                data.value = JSON.stringify(settings, null, 2);
            }
        }, function () { setTimeout(poll, longPoll ? 100 : 3000); });
    }

    function answer(xhr) {
        var text = xhr.responseText.replace(/\s+$/, '');
        try { text = JSON.stringify(dec(JSON.parse(text)), null, 2); } catch (e) { /* shown as sent */ }
        document.getElementById('svn-mirror-answer').textContent = text;
    }

    window.addEventListener('load', function () {
        document.getElementById('svn-mirror-form').addEventListener('submit', function (event) {
            event.preventDefault();
            var command = this.elements.command.value;
            var body = command === 'cancel' ? { task: { id: state && state.task ? state.task.id : -1 } }
                : { data: enc(JSON.parse(this.elements.data.value || '{}')) };
            post(command, JSON.stringify(body), null, answer);
        });
        document.getElementById('svn-mirror-upload').addEventListener('submit', function (event) {
            event.preventDefault();
            var form = new FormData();
            form.append('file', this.elements.file.files[0]);
            post('upload-file', form, null, answer);
        });
        poll();
    });
})();
